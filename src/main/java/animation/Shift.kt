/*
 * Builds per-shape Shift factories, each a lambda that takes a composition, one of its shape nodes
 * and a time, and returns a phase offset and direction for that shape's contour reveal. The
 * ordered factories rank the composition's shapes, cache each node's rank in a map captured by the
 * lambda, and add the rank as a fraction to time times frequency. shift parses a space-separated
 * spec into one factory, scaling frequency by timeScale.
 */
package animation

import org.openrndr.math.Vector2
import org.openrndr.shape.Composition
import org.openrndr.shape.CompositionNode
import org.openrndr.shape.ShapeNode

/**
 * How far along a closed contour a shape's line starts growing; Shift() is no shift.
 */
data class Shift(val phase: Double = 0.0, val reverse: Boolean = false)

/*
    Shift functions, these functions offer a variety of ways to move independently through the SVG shapes,
    producing a structure effect on the final reveal.
*/

private val zeroShift = Shift(0.0, false)

/**
 * Ignores all arguments and returns the shared zero shift.
 */
fun noShift(composition: Composition, node: CompositionNode, time: Double) : Shift {
    return zeroShift
}

fun constantShift(phase: Double, frequency: Double, reverse: Boolean) : (Composition, CompositionNode, Double) -> Shift {
    // Composition and node are ignored, so every shape gets the same shift; for example, phase
    // 0.25 and frequency 0.5 at t = 2 give phase 1.25.
    return { _, _, t -> Shift(phase + t * frequency, reverse) }
}

fun radialShift(window: Int, frequency: Double, reverse: Boolean): (Composition, CompositionNode, Double) -> Shift {
    // The rank cache lives as long as the returned lambda and is shared by all its calls.
    val indexes = mutableMapOf<CompositionNode, Int>()
    return { c, n, t ->
        if (!indexes.containsKey(n)) {
            // The cache is rebuilt only when a node has no rank yet, so a new composition gets
            // re-ranked on its first unseen node; getValue below throws if the node is not among
            // findShapes results.
            indexes.clear()
            // Ranks shapes nearest first by the distance of their bounds centre from the fixed
            // point (640, 360), farthest first when reverse is set.
            val shapes = c.findShapes()
                .sortedBy {
                    (it.bounds.center - Vector2(640.0, 360.0)).length
                }.let {
                    if (reverse) {
                        it.reversed()
                    } else {
                        it
                    }
                }
            shapes.forEachIndexed { index, shapeNode ->
                indexes[shapeNode] = index
            }
        }
        val index = indexes.getValue(n)
        // Extra window slots widen the denominator: with 8 shapes and window 2, rank 3 gives 3 /
        // 10 = 0.3.
        val normalizedPosition = (index * 1.0) / (indexes.size + window)
        Shift(t * frequency + normalizedPosition, reverse)
    }
}

fun horizontalShift(window: Int, frequency: Double, reverse: Boolean): (Composition,CompositionNode,Double) -> Shift {
    val indexes = mutableMapOf<CompositionNode, Int>()
    return { c, n, t ->
        if (!indexes.containsKey(n)) {
            indexes.clear()
            // Ranks shapes left to right by bounds centre x, right to left when reversed.
            val shapes = c.findShapes()
                .sortedBy { it.bounds.center.x }.let {
                    if (reverse) {
                        it.reversed()
                    } else {
                        it
                    }
                }
            shapes.forEachIndexed { index, shapeNode ->
                indexes[shapeNode] = index
            }
        }
        val index = indexes.getValue(n)
        val normalizedPosition = (index * 1.0) / (indexes.size + window)
        Shift(t * frequency + normalizedPosition, reverse)
    }
}

fun verticalShift(window: Int, frequency: Double, reverse: Boolean): (Composition,CompositionNode,Double) -> Shift {
    val indexes = mutableMapOf<CompositionNode, Int>()
    return { c, n, t ->
        if (!indexes.containsKey(n)) {
            indexes.clear()
            // Ranks shapes top to bottom by bounds centre y, bottom to top when reversed.
            val shapes = c.findShapes()
                .sortedBy { it.bounds.center.y }.let {
                    if (reverse) {
                        it.reversed()
                    } else {
                        it
                    }
                }
            shapes.forEachIndexed { index, shapeNode ->
                indexes[shapeNode] = index
            }
        }
        val index = indexes.getValue(n)
        val normalizedPosition = (index * 1.0) / (indexes.size + window)
        Shift(t * frequency + normalizedPosition, reverse)
    }
}

fun shapeIdShift(window: Int, frequency: Double, reverse: Boolean): (Composition,CompositionNode,Double) -> Shift {
    val indexes = mutableMapOf<CompositionNode, Int>()
    return { c, n, t ->
        if (!indexes.containsKey(n)) {
            indexes.clear()
            // Keeps the order that findShapes returns, reversed when reverse is set.
            val shapes = c.findShapes().let {
                    if (reverse) {
                        it.reversed()
                    } else {
                        it
                    }
                }
            shapes.forEachIndexed { index, shapeNode ->
                indexes[shapeNode] = index
            }
        }
        val index = indexes.getValue(n)
        val normalizedPosition = (index * 1.0) / (indexes.size + window)
        Shift(t * frequency + normalizedPosition, reverse)
    }
}

fun shift(fullname: String, timeScale: Double): (Composition, CompositionNode, Double) -> Shift {
    // Splits on single spaces, so "radial 4 0.5 reverse" gives window 4, frequency 0.5 times
    // timeScale, and reverse set.
    val parts = fullname.split(" ").map { it.trim() }
    val name = parts.getOrElse(0) { "none" }
    // Numbers that fail to parse become 0.0; arg0 is truncated to a window for the ranked shifts
    // but used as the phase for constant.
    val arg0 = parts.getOrElse(1) { "0" }.toDoubleOrNull() ?: 0.0
    val arg1 = parts.getOrElse(2) { "0" }.toDoubleOrNull() ?: 0.0
    // Matches "reverse" in any position; in an argument slot it also makes that number 0.0.
    val reverse  = parts.contains("reverse")
    // shapeId and shapeIndex build the same shift, and any other name gives a lambda that always
    // returns Shift().
    return when (name) {
        "vertical" -> verticalShift(arg0.toInt(), arg1 * timeScale, reverse)
        "horizontal" -> horizontalShift(arg0.toInt(), arg1 * timeScale, reverse)
        "radial" -> radialShift(arg0.toInt(), arg1 * timeScale, reverse)
        "shapeId" -> shapeIdShift(arg0.toInt(), arg1 * timeScale, reverse)
        "shapeIndex" -> shapeIdShift(arg0.toInt(), arg1 * timeScale, reverse)
        "constant" -> constantShift(arg0, arg1 * timeScale, reverse)
        else -> { _: Composition, _: CompositionNode, _: Double -> Shift() }
    }
}
