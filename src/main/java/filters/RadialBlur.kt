/*
 * Defines a full-screen shader filter that blends each pixel with a copy of the image scaled about
 * a chosen point, then applies a vignette. Color is raised to the power 2.2 before mixing and back
 * by 1/2.2 afterwards. The Kotlin properties feed the shader uniforms of the same names.
 */
package filters

import org.openrndr.draw.Filter
import org.openrndr.draw.filterShaderFromCode
import org.openrndr.math.Vector2

/**
 * Pixels whose scaled coordinate falls outside 0..1 get half the source color instead of the
 * blend; for example, radius 0.5 with a zero center maps texcoord x 0.9 to 0.7.
 */
class RadialBlur: Filter(filterShaderFromCode("""
    #version 330 core
    out vec4 o_output;
    uniform sampler2D tex0;
    in vec2 v_texCoord0;
    uniform float radius;
    uniform float amp0;
    uniform float amp1;
    uniform vec2 center;
    uniform float vignette;
    uniform float vignetteSize;
    uniform float aberration;
    void main() {
        vec4 i0 = texture(tex0, v_texCoord0);
        i0.rgb = pow(i0.rgb, vec3(2.2));
        vec2 vt = (v_texCoord0-vec2(0.5, 0.5) + center) * radius + vec2(0.5, 0.5) - center ;

        vec2 size = textureSize(tex0, 0);
        vec2 l = (v_texCoord0-vec2(0.5, 0.5) + center) * vec2(1.0, size.y/size.x) ;
        float d = length(l);

        if (vt.x >= 0.0 && vt.y >= 0.0 && vt.x <= 1.0 && vt.y <= 1.0) {
            vec4 i1r = texture(tex0, (v_texCoord0-vec2(0.5, 0.5) + center) * (radius*(1.0+aberration)) + vec2(0.5, 0.5) - center);
            vec4 i1g = texture(tex0, (v_texCoord0-vec2(0.5, 0.5) + center) * (radius*(1.0)) + vec2(0.5, 0.5) - center);
            vec4 i1b = texture(tex0, (v_texCoord0-vec2(0.5, 0.5) + center) * (radius*(1.0-aberration)) + vec2(0.5, 0.5) - center);

            vec4 i1 = vec4(i1r.r, i1g.g, i1b.b, 1.0);
            i1.rgb = pow(i1.rgb, vec3(2.2));
            o_output = i0*amp0 + i1 * amp1;
        } else {
            o_output = i0*0.5;

        }
        o_output.rgb *= mix(1.0 , smoothstep(vignetteSize, 0.0, d), vignette);
        o_output.rgb = pow(o_output.rgb, vec3(1.0/2.2));
        o_output.a = 1.0;
    }
""".trimIndent(), "radial-blur")) {
    // Weight of the unscaled source pixel.
    var amp0: Double by parameters
    // Weight of the scaled copy.
    var amp1: Double by parameters
    // The scale pivots at 0.5 minus center, so values below 1 magnify.
    var radius: Double by parameters
    var center: Vector2 by parameters
    var vignette: Double by parameters
    var vignetteSize: Double by parameters
    // Red samples at radius*(1+aberration) and blue at radius*(1-aberration), splitting the
    // channels.
    var aberration: Double by parameters

    init {
        amp0 = 0.5
        amp1 = 0.5
        center = Vector2.ZERO
        radius = 1.0
        aberration = 0.0
    }
}
