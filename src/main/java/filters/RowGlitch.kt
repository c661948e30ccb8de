/*
 * Shifts horizontal bands of an input image sideways by pseudo-random amounts, with a small extra
 * offset per color channel. Samples wrap around the texture edges. Its parameters live in the
 * filter's parameter map and reach the fragment shader as uniforms of the same names.
 */
package filters

import org.openrndr.draw.Filter
import org.openrndr.draw.filterShaderFromCode

/**
 * The band is floor(y * rows) / rows, so with rows 96 a pixel at y 0.5 lands in band 0.5. Its hash
 * gives a shift in [-amplitude/2, amplitude/2) of the texture width, and mod wraps the result,
 * turning 0.8 plus 0.3 into 0.1.
 */
class RowGlitch : Filter(
    filterShaderFromCode("""
    #version 330 core
    out vec4 o_output;
    uniform sampler2D tex0;
    in vec2 v_texCoord0;
    uniform float time;
    uniform float amplitude;
    uniform float separation;
    uniform float phase;
    uniform int rows;

    #define HASHSCALE 443.8975
    vec2 hash22(vec2 p) {
	    vec3 p3 = fract(vec3(p.xyx) * HASHSCALE);
        p3 += dot(p3, p3.yzx+19.19);
        return fract(vec2((p3.x + p3.y)*p3.z, (p3.x+p3.z)*p3.y));
    }
    float onOff(float a, float b, float c, float seconds)
    {
        float iTime = seconds;
        return 1.0;
	    //return smoothstep(c-0.4,c+0.4, sin(iTime + a*cos(iTime*b)));
    }

vec3 getVideo(vec2 uv, float seconds)
{
    float iTime = seconds;
	vec2 look = uv;
	float window = 1./(1.+20.*(look.y-mod(iTime/4.,1.))*(look.y-mod(iTime/4.,1.)));
	look.x = look.x + sin(look.y*10. + iTime)/50.*onOff(4.,4.,.3, iTime)*(1.+cos(iTime*80.))*window*4.25;
	float vShift = 0.005*onOff(2.,3.,.9, iTime)*(sin(iTime)*sin(iTime*20.) +
										 (0.5 + 0.1*sin(iTime*200.)*cos(iTime)));
	look.y = mod(look.y + vShift, 1.);
	vec3 video = pow(texture(tex0,look).rgb, vec3(2.2));
	return video;
}


    void main() {
        float row = floor(v_texCoord0.y*rows) / rows;
        vec2 baseDistortion = vec2( hash22(vec2(row+phase, 0.0)).x-0.5, 0.0 ) * amplitude;
        vec3 rgbDistortion = vec3( hash22(vec2(row+phase, 0.1)).x-0.5, hash22(vec2(row+phase, 0.2)).x-0.5, hash22(vec2(row+phase, 0.3)).x-0.5) * separation;
        vec4 c = vec4(
            texture(tex0, mod(v_texCoord0 + baseDistortion + vec2(rgbDistortion.r, 0.0), vec2(1.0)) ).r,
            texture(tex0, mod(v_texCoord0 + baseDistortion + vec2(rgbDistortion.g, 0.0), vec2(1.0)) ).g ,
            texture(tex0, mod(v_texCoord0 + baseDistortion + vec2(rgbDistortion.b, 0.0), vec2(1.0)) ).b,
            texture(tex0, mod(v_texCoord0 + baseDistortion,vec2(1.0))) .a );

        o_output = c;
    }
""".trimIndent(), "row-glitch"
    )
) {
    var time: Double by this.parameters
    var rows: Int by this.parameters
    // Added to the band value before hashing, so changing it re-randomizes every band's shift.
    var phase: Double by this.parameters
    var amplitude: Double by this.parameters
    var separation: Double by this.parameters

    // Only rows, amplitude and separation get defaults; time and phase get none here.
    init {
        rows = 96
        amplitude = 1.0
        separation = 0.01
    }
}
