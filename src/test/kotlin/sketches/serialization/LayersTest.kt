/*
 * Drives the three layer generators directly, with no renderer. Stroke layers fill tube, colour
 * and weight lists, which the test checks for each LineGrow mode, for times outside the layer, and
 * for camera tracking. Fill and pattern layers write into a byte buffer laid out like the player's
 * vertex format, which is read back as ten floats per vertex. The expected positions follow a
 * mapping of composition points to ((x − 640) / 10, (360 − y) / 10); for example, x 50 maps to −59
 * and the corner (768, 432) to (12.8, −7.2).
 */
package sketches.serialization

import keyframer.KeyframerTCB
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.BufferWriter
import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.internal.nullgl.BufferWriterNullGL
import org.openrndr.internal.nullgl.ColorBufferNullGL
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector3
import org.openrndr.shape.drawComposition
import serialization.CameraKey
import serialization.LineGrow
import serialization.SimpleCameraKey
import serialization.SimpleLayer
import serialization.SimpleScene
import serialization.Tracking
import java.nio.ByteBuffer
import java.nio.ByteOrder

class LayersTest {
    private val scene = SimpleScene(0.0, null, 4.0, 0, emptyMap(), emptyList(), emptyList())
    // An open line from (0, 0) to (100, 0) and a closed circle.
    private val composition = drawComposition {
        lineSegment(0.0, 0.0, 100.0, 0.0)
        circle(640.0, 360.0, 100.0)
    }
    /**
     * The camera's x moves from 0 at time 0 to 10 at 0.5 and holds 10 after that, since a channel
     * keeps its last value past its last key.
     */
    private val camera = KeyframerTCB<SimpleCameraKey, CameraKey>().apply {
        add(SimpleCameraKey(0.0, 0.0, 0.0, 0.0))
        add(SimpleCameraKey(0.5, 10.0, 0.0, 0.0))
    }

    private class Strokes(val tubes: List<List<Vector3>>, val colors: List<ColorRGBa>, val weights: List<Double>)

    /**
     * Every stroke layer here lives from 0 to 1, with the identity transform.
     */
    private fun strokes(layer: SimpleLayer, seconds: Double): Strokes {
        val strokes = Strokes(mutableListOf(), mutableListOf(), mutableListOf())
        StrokeLayer(scene, layer, { composition }, 0.0, 1.0, camera, Matrix44.IDENTITY)
            .generate(seconds, strokes.tubes as MutableList, strokes.colors as MutableList, strokes.weights as MutableList)
        return strokes
    }

    private fun layer(grow: LineGrow) = SimpleLayer().apply {
        lineGrow = grow
        stroke = ColorRGBa.RED
        strokeWeight = 2.0
    }

    @Test
    fun `stroke layers grow their lines by LineGrow inside their time`() {
        val leftRight = strokes(layer(LineGrow.LeftRight), 0.25)
        // One tube for the open line and one for the closed circle.
        assertEquals(2, leftRight.tubes.size)
        assertEquals(listOf(3.0, 3.0), leftRight.weights)
        // The expected colour goes through an HSV round trip, matching how the layer builds its
        // colour, rather than comparing to RED itself.
        assertEquals(ColorRGBa.RED.toHSVa().toRGBa(), leftRight.colors[0])
        // halfway grown at dt 0.25 with the default envelope: x 0..50 of the line
        assertEquals(-64.0, leftRight.tubes[0].first().x, 1e-6)
        assertEquals(-59.0, leftRight.tubes[0].last().x, 1e-6)
        assertEquals(36.0, leftRight.tubes[0].first().y, 1e-6)
        assert(leftRight.tubes[1].size > 4) { "the circle is sampled along its curve" }

        // Center gives two tubes per contour; −61.5 and −56.5 are composition x 25 and 75.
        val center = strokes(layer(LineGrow.Center), 0.25)
        assertEquals(4, center.tubes.size)
        assertEquals(4, center.colors.size)
        assertEquals(-61.5, center.tubes[0].last().x, 1e-6)
        assertEquals(-56.5, center.tubes[1].first().x, 1e-6)

        // With tips of 0.2, −63 is composition x 10, and the second tube spans x 40 to 50.
        val tips = strokes(layer(LineGrow.LeftRightTips).apply { lineTipLength = 0.2 }, 0.25)
        assertEquals(4, tips.tubes.size)
        assertEquals(-63.0, tips.tubes[0].last().x, 1e-6)
        assertEquals(listOf(-60.0, -59.0), tips.tubes[1].map { it.x }.let { listOf(it.min(), it.max()) })

        // Nothing is drawn before the start or at or after the end, so the layer's window is
        // end-exclusive.
        for (seconds in listOf(-0.1, 1.0, 2.0)) assertEquals(0, strokes(layer(LineGrow.LeftRight), seconds).tubes.size)
    }

    @Test
    fun `a tracking stroke layer follows the camera keys`() {
        val fixed = strokes(layer(LineGrow.LeftRight), 0.75).tubes[0].first()
        val tracking = strokes(layer(LineGrow.LeftRight).apply { tracking = Tracking.Camera }, 0.75).tubes[0].first()
        // At 0.75 the camera is at x 10, and the tracking tube is expected to sit at that offset,
        // with z moved by −10.
        assertEquals(fixed + Vector3(10.0, 0.0, -10.0), tracking)
    }

    /** Runs generate into a vertex buffer of position, colour, texture coordinate and fade. */
    private fun vertices(generate: (BufferWriter) -> Unit): List<FloatArray> {
        // 40 bytes a vertex matches the player's format: ten float32 values in native byte order.
        val buffer = ByteBuffer.allocate(40 * 1000).order(ByteOrder.nativeOrder())
        val writer = BufferWriterNullGL(buffer, 40)
        generate(writer)
        // positionElements gives how many vertices generate wrote.
        val count = writer.positionElements
        buffer.rewind()
        // Each vertex is read back in this layout: 0–2 position, 3–6 colour, 7–8 texture
        // coordinate, 9 fade.
        return List(count) { FloatArray(10) { buffer.float } }
    }

    /**
     * Covers x 640–768 and y 360–432.
     */
    private val square = drawComposition { rectangle(640.0, 360.0, 128.0, 72.0) }

    @Test
    fun `fill layers write coloured triangles that fade with the envelope`() {
        val layer = SimpleLayer().apply { fill = ColorRGBa.BLUE }
        val fill = FillLayer(layer, { square }, 0.0, 1.0, Matrix44.IDENTITY)
        val written = vertices { fill.generate(0.25, it) }
        // Twelve vertices make four triangles.
        assertEquals(12, written.size)
        for (v in written) {
            assertEquals(listOf(0f, 0f, 1f, 1f), v.slice(3..6))
            // At time 0.25 the fade is 0.5. It reaches 1 at 0.5, and at time 1.0 nothing is
            // written at all.
            assertEquals(0.5f, v[9])
        }
        // The texture coordinates of the corner are 768 / 1280 and 432 / 720.
        assert(written.any { it[0] == 12.8f && it[1] == -7.2f && it[7] == 0.6f && it[8] == 0.6f })
        assertEquals(1f, vertices { fill.generate(0.5, it) }[0][9])
        assertEquals(0, vertices { fill.generate(1.0, it) }.size)
    }

    @Test
    fun `pattern layers write triangles textured by the scrolled, scaled pattern`() {
        val layer = SimpleLayer().apply {
            fill = ColorRGBa.WHITE
            patternScrollX = 0.1
            patternScale = 2.0
        }
        // A 640 × 360 image gives the size terms in the pattern coordinate comment above.
        val image = ColorBufferNullGL(640, 360, ColorFormat.RGBa, ColorType.UINT8, null)
        val pattern = PatternLayer(layer, { square }, { image }, 0.0, 1.0, Matrix44.IDENTITY)
        val written = vertices { pattern.generate(0.25, it) }
        assertEquals(12, written.size)
        val corner = written.first { it[0] == 12.8f && it[1] == -7.2f }
        // u = -0.25 * 0.1 + 768 / 1280 * (1280 / 640 / 2); v = 1 - 432 / 720 * (720 / 360 / 2)
        assertEquals(-0.025 + 0.6, corner[7].toDouble(), 1e-6)
        assertEquals(0.4, corner[8].toDouble(), 1e-6)
        assertEquals(0.5f, corner[6])
        assertEquals(0.5f, corner[9])
        // Before the layer starts, nothing is written.
        assertEquals(0, vertices { pattern.generate(-0.5, it) }.size)
    }
}
