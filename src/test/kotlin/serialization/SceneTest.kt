/*
 * Parses one scene in JSON and checks what getResolvedLayers makes of it: properties cascade from
 * the "*" prototype through the named prototypes to the layer, unset ones fall back to defaults,
 * and a layer with repeatKeys becomes one layer per repeat plus the original, each taking its
 * values from the keys.
 */
package serialization

import com.google.gson.Gson
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.openrndr.color.ColorRGBa
import org.openrndr.extras.easing.Easing

class SceneTest {
    /**
     * Layer 0 names prototypes "a b", so b applies after a; layer 1 names one that is not defined;
     * layer 2 names none.
     */
    private val scene = Gson().fromJson("""
        { "startTime": 0, "duration": 4, "zIndex": 0, "camera": [],
          "prototypes": {
            "*": { "hue": 10, "stroke": "00ff00", "x": 3, "lineTipLength": 0.2 },
            "a": { "hue": 20, "y": 1, "lineGrow": "LeftRightTips" },
            "b": { "hue": 30, "x": 2, "lineGrow": "Center" } },
          "layers": [
            { "prototype": "a b", "fill": "ff8000", "repeats": 2,
              "repeatKeys": [ { "time": 2.0, "y": 11.0, "patternX": 1.0, "easing": "CubicInOut" }, { "time": 1.0, "y": 9.0 } ] },
            { "prototype": "missing", "stroke": "#00ff00", "type": "fill" },
            { "x": 4, "repeatKeys": [ { "x": 8.0 } ] } ] }
    """, SimpleScene::class.java)

    @Test
    fun `layers cascade over their prototypes, resolve and repeat along their keys`() {
        val layers = scene.getResolvedLayers()
        // Three from the first layer (itself plus two repeats), then one each from the other two.
        assertEquals(5, layers.size)
        val (first, second, third, other, single) = layers
        // b's 30 overrides a's 20, which overrides the 10 from "*".
        assertEquals(30.0, first.hue)
        assertEquals(2.0, first.x)
        assertEquals(LineGrow.Center, first.lineGrow)
        // The colour is given without '#', and the assertion expects it read as hex anyway.
        assertEquals(ColorRGBa.fromHex(0x00ff00), first.stroke)
        assertEquals(ColorRGBa.fromHex(0xff8000), first.fill)
        assertEquals("svg/g0-001.svg", first.file)
        assertEquals("stroke", first.type)
        assertEquals(1.0, first.duration)
        assertEquals(Tracking.Fixed, first.tracking)
        assertArrayEquals(arrayOf(0.0, 0.5, 0.5, 1.0), first.envelope)

        // The repeat keys are listed at 2.0 then 1.0, but the repeats come out in time order.
        assertEquals(listOf(0.0, 1.0, 2.0), listOf(first, second, third).map { it.time })
        assertEquals(listOf(1.0, 9.0, 11.0), listOf(first, second, third).map { it.y })
        assertEquals(listOf(2.0, 2.0, 2.0), listOf(first, second, third).map { it.x })
        // Only the key at 2.0 sets patternX, and the expected 0.5 at time 1 lies halfway between
        // the layer's 0 and that 1.
        assertEquals(listOf(0.0, 0.5, 1.0), listOf(first, second, third).map { it.patternX })
        assertEquals(listOf(0.2, 0.2, 0.2), listOf(first, second, third).map { it.lineTipLength })

        // A prototype that is not defined leaves only the "*" values.
        assertEquals(10.0, other.hue)
        assertEquals(3.0, other.x)
        assertEquals(0.2, other.lineTipLength)
        assertNull(other.stroke)
        assertEquals("fill", other.type)

        assertEquals(4.0, single.x)
        // Adding a repeat key onto an empty layer turns its easing name into the Easing enum
        // value.
        assertEquals(Easing.CubicInOut, (CascadingLayer() + scene.layers[0].repeatKeys!![0]).easing)
    }
}
