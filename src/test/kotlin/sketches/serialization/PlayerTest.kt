/*
 * Runs the real main and filters through the null renderer and checks what they print. printed
 * swaps System.out for a buffer for the length of one run. The line counts per frame show that
 * each layer type and both filters ran on every frame until the player exited by itself.
 */
package sketches.serialization

import filters.RadialGlitch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.openrndr.application
import org.openrndr.draw.colorBuffer
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class PlayerTest {
    /**
     * The finally block restores System.out even when run throws, so later tests still print
     * normally.
     */
    private fun printed(run: () -> Unit): List<String> {
        val out = System.out
        val captured = ByteArrayOutputStream()
        System.setOut(PrintStream(captured, true))
        try {
            run()
        } finally {
            System.setOut(out)
        }
        return captured.toString().lines()
    }

    @Test
    fun `the start plays the example to its end with every layer type and both post filters`() {
        // main returns only after the player exits, so this depends on the working directory's
        // config.json ending the run at runLength.
        val lines = printed { main(arrayOf("scenes/example.json")) }
        val frames = 240 // runLength 4 s at the stand-in's 60 frames a second
        val blur = lines.filter { "shader radial-blur" in it }
        assertEquals(frames, blur.size)
        assertEquals(frames, lines.count { "shader row-glitch" in it && "rows=48" in it })
        assertEquals(frames, lines.count { it.startsWith("draw TRIANGLE_STRIP") })
        // one fill and one pattern layer a frame
        assertEquals(2 * frames, lines.count { Regex("draw TRIANGLES vertices [1-9][0-9]*").matches(it) })
        // The first frame blurs with radius 1.0 and the last does not, so the post channels
        // changed the filter over the run.
        assertTrue("radius=1.0," in blur.first() && "radius=1.0," !in blur.last())
    }

    @Test
    fun `RadialGlitch applies like the other filters`() {
        val lines = printed {
            application {
                program {
                    val source = colorBuffer(64, 32)
                    // exit is requested inside setup, so the loop stops after one frame.
                    RadialGlitch().apply { seed = 2.0 }.apply(source, colorBuffer(64, 32))
                    application.exit()
                }
            }
        }
        assertTrue(lines.any { "shader radial-glitch" in it && "seed=2.0" in it && "rows=96" in it })
    }
}
