/*
 * Rotates an input image in concentric rings around a center point, each ring by its own
 * pseudo-random angle, with slightly different angles per color channel and per-ring shading. The
 * class only holds parameters. Each property is stored in the filter's parameter map under its own
 * name, which the fragment shader reads as the uniform of that name.
 */
package filters

import org.openrndr.draw.Filter
import org.openrndr.draw.filterShaderFromCode
import org.openrndr.math.Vector2

/**
 * The shader floors the aspect-corrected distance to center times rows to find the ring. With rows
 * 96, a distance of 0.25 falls in ring 24, and ringV, the position inside that ring, is 0. The
 * ring's hash sets a rotation angle in [0, amplitude) radians and per-channel offsets within half
 * of separation either way. The hash's second component scales brightness through ringTone.
 */
class RadialGlitch : Filter(
    filterShaderFromCode("""
    #version 330 core
    out vec4 o_output;
    uniform sampler2D tex0;
    in vec2 v_texCoord0;
    uniform vec2 targetSize;
    uniform float time;
    uniform float seed;
    uniform float amplitude;
    uniform float separation;
    uniform float ringTone;
    uniform float ringPillow;
    uniform int rows;
    uniform vec2 center;

    #define HASHSCALE 443.8975
    vec2 hash22(vec2 p) {
	    vec3 p3 = fract(vec3(p.xyx) * HASHSCALE);
        p3 += dot(p3, p3.yzx+19.19);
        return fract(vec2((p3.x + p3.y)*p3.z, (p3.x+p3.z)*p3.y));
    }

    void main() {
        float distance = length( (v_texCoord0 - center) * vec2(targetSize.x/targetSize.y, 1.0 ));
        float row = floor( distance*rows ) / rows;
        float ringV = mod(distance*rows, 1.0);
        vec2 baseDistortion = hash22(vec2(row+seed, row-seed)-vec2(0.5,0.0) ) * vec2(amplitude, 1.0);
        vec3 rgbDistortion = vec3( hash22(vec2(row+seed, 0.1)).x-0.5, hash22(vec2(row+seed, 0.2)).x-0.5, hash22(vec2(row+seed, 0.3)).x-0.5) * separation;

        float cs = cos(baseDistortion.x);
        float ss = sin(baseDistortion.x);
        mat2 r = mat2(cs, -ss, ss, cs);

        float rcs = cos(baseDistortion.x + rgbDistortion.x);
        float rss = sin(baseDistortion.x + rgbDistortion.x);
        mat2 rr = mat2(rcs, -rss, rss, rcs);

        float gcs = cos(baseDistortion.x + rgbDistortion.y);
        float gss = sin(baseDistortion.x + rgbDistortion.y);
        mat2 gr = mat2(gcs, -gss, gss, gcs);

        float bcs = cos(baseDistortion.x + rgbDistortion.z);
        float bss = sin(baseDistortion.x + rgbDistortion.z);
        mat2 br = mat2(bcs, -bss, bss, bcs);

        vec2 tc = r * (v_texCoord0 - center) + center;
        vec2 rtc = rr * (v_texCoord0 - center) + center;
        vec2 gtc = gr * (v_texCoord0 - center) + center;
        vec2 btc = br * (v_texCoord0 - center) + center;

        vec4 c = vec4(
            texture(tex0, rtc).r,
            texture(tex0, gtc).g,
            texture(tex0, btc).b,
            texture(tex0, tc).a
            ) * ((1.0-ringTone) + ringTone * baseDistortion.y)
            * ( (1.0-ringPillow) + ringPillow * smoothstep(0.0, 0.5, ringV))
            * ( (1.0-ringPillow) + ringPillow *  smoothstep(1.0, 0.5, ringV));

        o_output = c;
    }
""".trimIndent(), "radial-glitch"
    )
) {
    var time: Double by this.parameters
    var seed: Double by this.parameters
    // Number of rings per unit of aspect-corrected distance; larger values give thinner rings.
    var rows: Int by this.parameters
    var amplitude: Double by this.parameters
    var separation: Double by this.parameters
    var center: Vector2 by this.parameters
    // Share of brightness replaced by the ring's random tone; at 0, brightness is unchanged.
    var ringTone: Double by this.parameters
    // Darkening toward each ring's inner edge, where the factor falls to 1 - ringPillow (0.9 by
    // default).
    var ringPillow: Double by this.parameters

    // Every parameter except time gets a default here.
    init {
        rows = 96
        amplitude = 1.0
        separation = 0.01
        center = Vector2(0.5, 0.5)
        seed = 0.0
        ringTone = 0.1
        ringPillow = 0.1
    }
}
