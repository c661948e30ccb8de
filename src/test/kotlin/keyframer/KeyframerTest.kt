/*
 * Tests both keyframe channel kinds. The eased channel must sort keys added out of order, shape
 * each segment by the easing of the key it leads into, and hold its end values outside the keys.
 * The TCB keyframer must build channels only from non-null Double properties, and a channel must
 * bend through its keys with tension.
 */
package keyframer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.openrndr.extras.easing.Easing
import serialization.CameraKey
import serialization.SimpleCameraKey

class KeyframerTest {
    @Test
    fun `a channel eases into each key and holds outside its keys`() {
        val channel = KeyframerChannel()
        // Keys go in out of order; add keeps them sorted by time.
        channel.add(2.0, 20.0, Easing.Linear.function)
        channel.add(0.0, 0.0, Easing.Linear.function)
        channel.add(1.0, 10.0, Easing.CubicInOut.function)
        assertEquals(0.0, channel.position(-1.0))
        // A quarter into 0..1, eased by CubicInOut from the key at 1.0: x = 0.5, so 0 + 10 / 2 ·
        // 0.125 = 0.625.
        assertEquals(0.625, channel.position(0.25), 1e-9)
        assertEquals(10.0, channel.position(1.0))
        assertEquals(15.0, channel.position(1.5), 1e-9)
        assertEquals(20.0, channel.position(3.0))
    }

    @Test
    fun `a TCB keyframer takes camera keys and follows a spline through them`() {
        val camera = KeyframerTCB<SimpleCameraKey, CameraKey>()
        (0..3).forEach { camera.add(SimpleCameraKey(it.toDouble(), it.toDouble(), 0.0, null)) }
        assertEquals(setOf("x", "y"), camera.channels.keys)
        val x = camera.channels.getValue("x")
        assertEquals(2.0, x.position(2.0), 1e-9)
        // With evenly spaced keys on a line, the spline tangents match the line's slope, so 1.5
        // maps to 1.5.
        assertEquals(1.5, x.position(1.5), 1e-9)
        assertEquals(3.0, x.position(5.0))

        fun peak(tension: Double) = KeyframerTCBChannel().apply {
            add(0.0, 0.0, tension, 0.0, 0.0)
            add(1.0, 1.0, tension, 0.0, 0.0)
            add(2.0, 0.0, tension, 0.0, 0.0)
        }.position(0.5)
        // At tension 0 the missing key before 0 repeats 0: out = 0.5, in = 0, and at s = 0.5 the
        // curve gives 0.5 · 1 + 0.125 · 0.5 = 0.5625. Tension 1 zeroes both tangents, which leaves
        // the plain 0.5.
        assertEquals(0.5625, peak(0.0), 1e-9)
        assertEquals(0.5, peak(1.0), 1e-9)
    }
}
