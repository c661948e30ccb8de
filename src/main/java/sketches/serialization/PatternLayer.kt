/*
 * Writes pattern-textured, animated triangles for every shape of a composition into a vertex
 * buffer, but only while the time lies in the half-open window from start to end. Each generate
 * call rebuilds the composition and pattern from the supplied functions and normalises time to
 * 0..1. From that time it derives a per-shape transform through easing and stagger, and a
 * brightness through a four-point envelope. Each vertex is written as position, color, pattern UV
 * and brightness, so the buffer's format must follow that order.
 */
package sketches.serialization

import animation.Stagger
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.BufferWriter
import org.openrndr.draw.ColorBuffer
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector4
import org.openrndr.math.map
import org.openrndr.shape.Composition
import org.openrndr.shape.CompositionNode
import org.openrndr.shape.triangulate
import serialization.SimpleLayer

/**
 * The envelope holds rise start, rise end, fall start and fall end, all measured in the
 * line-staggered time; any missing entry falls back to the array's last value.
 */
internal class PatternLayer(val layerDescription: SimpleLayer,
                   val compositionFunc: () -> Composition,
                   val patternFunc: () -> ColorBuffer,
                   val start: Double,
                   val end: Double,
                   val transform: Matrix44,
                   val animationStagger: Composition.(CompositionNode) -> Stagger = { Stagger(0.0, 1.0) },
                   val lineStagger: Composition.(CompositionNode) -> Stagger = { Stagger(0.0, 1.0) },
                   val animate: (Double) -> Matrix44 = { Matrix44.IDENTITY },
                   val envelope: Array<Double> = arrayOf(0.0, 0.5, 0.5, 1.0)
) {
    fun generate(seconds: Double, writer: BufferWriter) {
        if (seconds >= start && seconds < end) {
            // Normalised progress through the window; for example, start 2, end 6 and seconds 3
            // give 0.25.
            val dt = (seconds - start) / (end - start)
            var animation = animate(layerDescription.animationEasing.function(dt, 0.0, 1.0, 1.0))
            val composition = compositionFunc()
            for (node in composition.findShapes()) {
                if (animationStagger != { _: Composition, _: CompositionNode -> Stagger(0.0, 1.0) }) {
                    val ans = animationStagger(composition, node)
                    val edt = layerDescription.animationStaggerEasing.function(dt, 0.0, 1.0, 1.0)
                    // Places eased time inside this node's stagger window; for example, a window
                    // of 0.2..0.6 with edt 0.4 gives 0.5.
                    val t = map(ans.start, ans.end, 0.0, 1.0, edt).coerceIn(0.0, 1.0)
                    val et = layerDescription.animationEasing.function(t, 0.0, 1.0, 1.0)
                    animation = animate(et)
                }
                val ls = lineStagger(composition, node)

                val tr0 = envelope.getOrNull(0) ?: envelope.lastOrNull() ?: 0.0
                val tr1 = envelope.getOrNull(1) ?: envelope.lastOrNull() ?: 0.5
                val tl0 = envelope.getOrNull(2) ?: envelope.lastOrNull() ?: 0.5
                val tl1 = envelope.getOrNull(3) ?: envelope.lastOrNull() ?: 1.0

                // With the default envelope and t 0.25, tr is 0.5 and tl clamps to 1, so
                // brightness is 0.5; at t 0.75, tr clamps to 1 and tl is 0.5.
                val t = map(ls.start, ls.end, 0.0, 1.0, dt).coerceIn(0.0, 1.0)
                val tr = map(tr0, tr1, 0.0, 1.0, t).coerceIn(0.0, 1.0)
                val tl = map(tl0, tl1, 1.0, 0.0, t).coerceIn(0.0, 1.0)

                val brightness = (tr * tl).toFloat()

                // A layer-level fill overrides the node's own fill, and white is used when neither
                // is set.
                val color =
                        layerDescription.fill ?: node.effectiveFill ?: ColorRGBa.WHITE
                val c = color.toHSVa().shiftHue(layerDescription.hue)
                        .saturate(layerDescription.saturation)
                        .shade(layerDescription.brightness * brightness)
                        .toRGBa()
                        .opacify(brightness.toDouble())

                val pattern = patternFunc()
                // Scales UVs so the pattern is sized against a 1280x720 frame, then divides by
                // patternScale.
                val sx = (1280.0 / pattern.width) / layerDescription.patternScale
                val sy = (720.0 / pattern.height) / layerDescription.patternScale
                for (compound in node.shape.splitCompounds()) {
                    val ta = transform * animation
                    val vertices = triangulate(compound)
                    for (p in vertices) {
                        // Moves 1280x720 coordinates so the frame centre is the origin, flips y
                        // upward and shrinks by ten before the transform.
                        val position = ta * Vector4((p.x - 640.0) * 0.1, (720 - p.y - 360.0) * 0.1, 0.0, 1.0)
                        val uo = seconds * layerDescription.patternScrollX + layerDescription.patternX
                        val vo = seconds * layerDescription.patternScrollY + layerDescription.patternY
                        writer.write(position.xyz)
                        writer.write(c)
                        // The UV offset drifts with time by the scroll rates, and v is flipped to
                        // match the y flip.
                        writer.write(Vector2(-uo + p.x / 1280.0 * sx, -vo + 1.0 - (p.y / 720.0 * sy)))
                        writer.write(brightness)
                    }
                    // Writes the same vertices again in reversed order, which reverses each
                    // triangle's winding so that both faces are emitted.
                    for (p in vertices.reversed()) {
                        val position = ta * Vector4((p.x - 640.0) * 0.1, (720 - p.y - 360.0) * 0.1, 0.0, 1.0)
                        val uo = seconds * layerDescription.patternScrollX + layerDescription.patternX
                        val vo = seconds * layerDescription.patternScrollY + layerDescription.patternY
                        writer.write(position.xyz)
                        writer.write(c)
                        writer.write(Vector2(-uo + p.x / 1280.0 * sx, -vo + 1.0 - (p.y / 720.0 * sy)))
                        writer.write(brightness)
                    }
                }
            }
        }
    }
}
