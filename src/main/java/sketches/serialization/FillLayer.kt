/*
 * Turns one layer's composition into triangle vertex data for a time in seconds, writing nothing
 * outside the layer's start to end window. Each shape's fill is recoloured in HSV, and it gets a
 * fade factor from the line stagger and the four-point envelope. Each compound is triangulated and
 * written twice, forward and reversed. Every vertex carries a position, colour, normalized texture
 * coordinate and fade.
 */
package sketches.serialization

import animation.Stagger
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.BufferWriter
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector4
import org.openrndr.math.map
import org.openrndr.shape.Composition
import org.openrndr.shape.CompositionNode
import org.openrndr.shape.triangulate
import serialization.SimpleLayer

class FillLayer(
    val layerDescription: SimpleLayer,
    val compositionFunc: () -> Composition,
    val start: Double,
    val end: Double,
    val transform: Matrix44,
    val animationStagger: (Composition, CompositionNode) -> Stagger = { _, _ -> Stagger(0.0, 1.0) },
    val lineStagger: (Composition, CompositionNode) -> Stagger = { _, _ -> Stagger(0.0, 1.0) },
    val animate: (Double) -> Matrix44 = { Matrix44.IDENTITY },
    val envelope: Array<Double> = arrayOf(0.0, 0.5, 0.5, 1.0)
) {
    fun generate(seconds: Double, writer: BufferWriter) {
        // The window is half-open, so seconds == end writes nothing, and start == end never
        // writes.
        if (seconds in start..<end) {
            // This is normalized progress: start 2, end 4 and seconds 3 give dt 0.5.
            val dt = (seconds - start) / (end - start)
            var animation =
                animate(layerDescription.animationEasing.function.invoke(dt, 0.0, 1.0, 1.0))

            val composition = compositionFunc()
            val shapes = composition.findShapes()


            // A missing envelope entry falls back to the last entry, or to `default` if the envelope
            // is empty.
            fun envelopeLookup(index: Int, default: Double) = envelope.getOrElse(index) { envelope.lastOrNull() ?: default }

            for ((index, shape) in shapes.withIndex()) {
                if (animationStagger != { _: Composition, _: CompositionNode -> Stagger(0.0, 1.0) }) {
                    val ans = animationStagger.invoke(composition, shape)
                    val edt = layerDescription.animationStaggerEasing.function.invoke(dt, 0.0, 1.0, 1.0)
                    // This rescales the eased time into the shape's stagger window. Stagger (0.2,
                    // 0.6) with edt 0.4 gives 0.5, and values outside the window clamp to 0 or 1.
                    val t = map(ans.start, ans.end, 0.0, 1.0, edt).coerceIn(0.0, 1.0)
                    val edtEasing = layerDescription.animationEasing.function.invoke(t, 0.0, 1.0, 1.0)
                    animation = animate(edtEasing)
                }

                val ls = lineStagger.invoke(composition, shape)
                // Entries 0 and 1 bound the fade-in and entries 2 and 3 bound the fade-out. Each
                // default here matches the default envelope's value at that index.
                val tr0 = envelopeLookup(0, 0.0)
                val tr1 = envelopeLookup(1, 0.5)
                val tl0 = envelopeLookup(2, 0.5)
                val tl1 = envelopeLookup(3, 1.0)

                val eldt = layerDescription.lineStaggerEasing.function.invoke(dt, 0.0, 1.0, 1.0)
                val t = map(ls.start, ls.end, 0.0, 1.0, eldt).coerceIn(0.0, 1.0)
                val tr = map(tr0, tr1, 0.0, 1.0, t).coerceIn(0.0, 1.0)
                // tr ramps 0 to 1 over [tr0, tr1], and tl ramps 1 to 0 over [tl0, tl1]. With the
                // default envelope, t=0.25 gives tr=0.5 and tl=1, so fade=0.5.
                val tl = map(tl0, tl1, 1.0, 0.0, t).coerceIn(0.0, 1.0)

                val fade = tr * tl

                // The layer's own fill wins, then the shape's effective fill, then white.
                val fill = layerDescription.fill ?: shape.effectiveFill ?: ColorRGBa.WHITE
                val hsv = fill.toHSVa()

                val shifted = hsv.shiftHue(layerDescription.hue)
                    .saturate(layerDescription.saturation)
                    .shade(layerDescription.brightness)


                val color: ColorRGBa = shifted.toRGBa()
                // The fade is computed once per shape, so all its vertices share it.
                val vertexFade = fade.toFloat()
                for (compound in shape.shape.splitCompounds()) {
                    // (transform * animation) applied to a point runs the animation matrix first,
                    // then the layer transform.
                    val ta = transform * animation

                    // Consecutive triples of the returned points form triangles.
                    val vertices = triangulate(compound)

                    // maps 1280x720 pixel coordinates to centered, y-up world units
                    fun position(pt: Vector2) = (ta * Vector4(0.1 * (pt.x - 640.0), (720 - pt.y - 360.0) * 0.1, 0.0, 1.0)).xyz

                    vertices.forEach {
                        writer.write(position(it))
                        writer.write(color)
                        // Texture coordinates divide pixels by the 1280x720 frame, with y kept
                        // top-down.
                        writer.write(Vector2(it.x / 1280.0, it.y / 720.0))
                        writer.write(vertexFade)
                    }

                    // The list length is a multiple of three, so reversing it reverses each
                    // triangle's winding. This gives every triangle a copy facing the other way.
                    vertices.reversed().forEach {
                        writer.write(position(it))
                        writer.write(color)
                        writer.write(Vector2(it.x / 1280.0, it.y / 720.0))
                        writer.write(vertexFade)
                    }

                }
            }
        }
    }
}
