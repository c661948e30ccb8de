/*
 * Checks the name-driven helpers of the animation package against three small circles. Stagger
 * names must give each shape a start and end window that follows the circles' order. Shift names
 * must give shifts that step along that order with time. Layer animation names must either flip
 * about X or do nothing.
 */
package animation

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector4
import org.openrndr.shape.drawComposition

class AnimationTest {
    // A: 20 from (640, 360) at angle 0; B: 100 above it; C: 360 away, lower left. Listed A, B, C.
    private val composition = drawComposition {
        circle(660.0, 360.0, 5.0)
        circle(640.0, 260.0, 5.0)
        circle(340.0, 560.0, 5.0)
    }
    private val shapes = composition.findShapes()

    /**
     * Applies the named stagger to every shape, keeping the composition's order A, B, C.
     */
    private fun staggers(name: String) = stagger(name).let { s -> shapes.map { s(composition, it) } }
    /**
     * With three shapes and a window of w extra steps, 0..1 splits into 3 + w steps, and the shape
     * at order index runs from index to index + 1 + w of them; e.g. span(1, 2) is 0.2..0.8.
     */
    private fun span(index: Int, window: Int) = Stagger(index * 1.0 / (3 + window), (index + 1.0 + window) / (3 + window))

    @Test
    fun `staggers by name order the shapes and give each its window`() {
        // Plain "radial" orders by distance (A 20, B 100, C 360); "reverse" puts A last.
        assertEquals(listOf(span(2, 2), span(1, 2), span(0, 2)), staggers("radial 2 reverse"))
        assertEquals(listOf(span(0, 0), span(1, 0), span(2, 0)), staggers("radial"))
        assertEquals(listOf(span(2, 3), span(1, 3), span(0, 3)), staggers("angular 3 45"))
        assertEquals(listOf(span(1, 0), span(0, 0), span(2, 0)), staggers("angular"))
        assertEquals(listOf(span(2, 0), span(1, 0), span(0, 0)), staggers("horizontal"))
        assertEquals(listOf(span(1, 0), span(0, 0), span(2, 0)), staggers("vertical"))
        assertEquals(setOf(span(0, 4), span(1, 4), span(2, 4)), staggers("shapeIndex 4 shuffle").toSet())
        assertEquals(listOf(Stagger(0.0, 1.0), Stagger(0.5 / 3, 1.0), Stagger(1.0 / 3, 1.0)), staggers("shapeIndexIn"))
        assertEquals(listOf(Stagger(0.0, 0.5 + 0.5 / 3), Stagger(0.0, 0.5 + 0.5 * (2.0 / 3)), Stagger(0.0, 1.0)), staggers("shapeIndexOut"))
        assertEquals(Stagger(0.5 / 3, 0.5 + 0.5 * (2.0 / 3)), staggers("shapeIndexInOut")[1])
        assertEquals(List(3) { Stagger(0.0, 1.0) }, staggers("wave 3"))
    }

    @Test
    fun `shifts by name move along the shape order with time`() {
        // shift(name, 2.0) is built once, then evaluated per shape at the given time.
        fun shifts(name: String, time: Double) = shift(name, 2.0).let { s -> shapes.map { s(composition, it, time) } }
        assertEquals(listOf(Shift(3.0 + 2 / 8.0, true), Shift(3.0 + 1 / 8.0, true), Shift(3.0, true)), shifts("radial 5 0.5 reverse", 3.0))
        assertEquals(listOf(Shift(2 / 4.0), Shift(1 / 4.0), Shift(0.0)), shifts("horizontal 1", 1.0))
        assertEquals(listOf(Shift(1 / 3.0), Shift(0.0), Shift(2 / 3.0)), shifts("vertical", 0.0))
        assertEquals(listOf(Shift(0.0), Shift(1 / 3.0), Shift(2 / 3.0)), shifts("shapeId", 0.0))
        assertEquals(shifts("shapeId 2 1", 1.0), shifts("shapeIndex 2 1", 1.0))
        assertEquals(List(3) { Shift(0.25 + 4.0) }, shifts("constant 0.25 2", 1.0))
        assertEquals(List(3) { Shift() }, shifts("none 1 1", 1.0))
    }

    @Test
    fun `layer animation by name flips about X or does nothing`() {
        val flip = animation("flipX")
        // At t = 0 the rotation is 0°, so the point is unchanged.
        assertEquals(Vector4(0.0, 1.0, 0.0, 1.0), flip(0.0) * Vector4(0.0, 1.0, 0.0, 1.0))
        val flipped = flip(1.0) * Vector4(0.0, 1.0, 0.0, 1.0)
        // At t = 1 the 180° turn about X sends y = 1 to −1; the tolerance absorbs the tiny z left
        // by sin(180°) in floating point.
        assertEquals(-1.0, flipped.y, 1e-9)
        assertEquals(0.0, flipped.z, 1e-9)
        // Any unknown name, here "spin", gives the identity at every time.
        assertEquals(Matrix44.IDENTITY, animation("spin")(0.5))
    }
}
