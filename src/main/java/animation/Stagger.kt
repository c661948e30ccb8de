/*
 * Assigns each shape of an OpenRNDR composition the part of the 0..1 layer time in which it
 * animates. Each factory returns a closure that ranks the composition's shapes once and caches
 * each node's rank in a map. It ranks them by distance, angle, x, y or document order. A node not
 * in the map makes the closure clear the map and rank again from the composition it was given.
 * stagger turns a space-separated spec string into one of these closures, falling back to
 * simultaneous.
 */
package animation

import org.openrndr.math.Vector2
import org.openrndr.shape.Composition
import org.openrndr.shape.CompositionNode
import org.openrndr.shape.ShapeNode
import kotlin.math.PI
import kotlin.math.atan2

/**
 * The part [start, end] of the 0..1 layer time in which one shape animates.
 */
data class Stagger(val start: Double, val end: Double)

/**
 * One shared instance, so simultaneous returns the same object for every node.
 */
private val full = Stagger(0.0, 1.0)
fun simultaneous(composition: Composition, node: CompositionNode): Stagger {
    return full
}


/**
 * With n shapes and window w, rank i gets [i/(n+w), (i+1+w)/(n+w)], so each shape spans w+1 slots
 * and overlaps the next w shapes. For example, with 10 shapes and window 2, shape 0 gets [0, 3/12]
 * and shape 9 gets [9/12, 1].
 */
fun radialStagger(window: Int, reverse: Boolean): (Composition, CompositionNode) -> Stagger {
    val indexes = mutableMapOf<CompositionNode, Int>()
    return { c, n ->
        if (n !in indexes) {
            // Clearing keeps the map size equal to the current shape count, which the divisor
            // below relies on.
            indexes.clear()
            // order shapes by distance of their center from (640, 360)
            val sorted = c.findShapes().sortedBy { it.bounds.center.minus(Vector2(640.0, 360.0)).length }.let {
                if (reverse) {
                    it.reversed()
                } else
                    it
            }
            sorted.forEachIndexed { index, shapeNode -> indexes[shapeNode] = index }
        }
        // getValue throws if n is not among the shapes that findShapes returned.
        val index = indexes.getValue(n)
        Stagger(index * 1.0 / (indexes.size + window), (index + 1.0 + window) / (indexes.size + window))
    }
}

fun angularStagger(window: Int, phase: Double, reverse:Boolean): (Composition, CompositionNode) -> Stagger {
    val indexes = mutableMapOf<CompositionNode, Int>()
    val phaseR = Math.toRadians(phase)
    return { c, n ->
        if (n !in indexes) {
            indexes.clear()
            // order shapes by the angle of their center around (640, 360), shifted by the phase
            val sorted = c.findShapes().sortedBy {
                val r = it.bounds.center.minus(Vector2(640.0, 360.0)).normalized
                val angle = atan2(r.y, r.x)
                (angle + phaseR + PI).mod(2.0 * PI)
            }.let {
                if (reverse) {
                    it.reversed()
                } else it
            }
            sorted.forEachIndexed { index, shapeNode -> indexes[shapeNode] = index }
        }
        val index = indexes.getValue(n)
        Stagger(index * 1.0 / (indexes.size + window), (index + 1.0 + window) / (indexes.size + window))
    }
}

fun horizontalStagger(window: Int, reverse: Boolean): (Composition, CompositionNode) -> Stagger {
    val indexes = mutableMapOf<CompositionNode, Int>()
    return { c, n ->
        if (n !in indexes) {
            indexes.clear()
            val sorted = c.findShapes().sortedBy { it.bounds.center.x }.let {
                if (reverse) it.reversed() else it
            }
            sorted.forEachIndexed { index, shapeNode -> indexes[shapeNode] = index }
        }
        val index = indexes.getValue(n)
        Stagger(index * 1.0 / (indexes.size + window), (index + 1.0 + window) / (indexes.size + window))
    }
}
fun verticalStagger(window: Int, reverse: Boolean): (Composition, CompositionNode) -> Stagger {
    val indexes = mutableMapOf<CompositionNode, Int>()
    return { c, n ->
        if (n !in indexes) {
            indexes.clear()
            val sorted = c.findShapes().sortedBy { it.bounds.center.y }.let {
                if (reverse) it.reversed() else it
            }
            sorted.forEachIndexed { index, shapeNode -> indexes[shapeNode] = index }
        }
        val index = indexes.getValue(n)
        Stagger(index * 1.0 / (indexes.size + window), (index + 1.0 + window) / (indexes.size + window))
    }
}

/**
 * With shuffle set, a new random order is drawn each time the map is rebuilt.
 */
fun shapeIndexStagger(window: Int = 10, shuffle:Boolean = false, reverse:Boolean = false): (Composition, CompositionNode) -> Stagger {
    val indexes = mutableMapOf<CompositionNode, Int>()

    return { c, n ->
        if (n !in indexes) {
            indexes.clear()
            (if (shuffle) c.findShapes().shuffled() else c.findShapes()).let {
                if (reverse) it.reversed() else it
            }.forEachIndexed { index, shapeNode -> indexes[shapeNode] = index }
        }
        val index = indexes.getValue(n)
        Stagger(index * 1.0 / (indexes.size + window), (index + 1.0 + window) / (indexes.size + window))
    }
}

/**
 * Start times spread over the first half and end times over the second half. For example, with 4
 * shapes, index 1 gets [0.125, 0.75].
 */
fun shapeIndexInOutStagger(): (Composition, CompositionNode) -> Stagger {
    val indexes = mutableMapOf<CompositionNode, Int>()
    return { c, n ->
        if (n !in indexes) {
            indexes.clear()
            c.findShapes().forEachIndexed { index, shapeNode -> indexes[shapeNode] = index }
        }
        val index = indexes.getValue(n)
        Stagger(
            0.5 * (index * 1.0 / indexes.size),
            (0.5 + 0.5 * ((index + 1.0) / indexes.size))
        )
    }
}
/**
 * Start times are staggered across 0..0.5, and every shape ends at 1.0. For example, index 2 of 4
 * starts at 0.25.
 */
fun shapeIndexInStagger() : (Composition, CompositionNode) -> Stagger {
    val indexes = mutableMapOf<CompositionNode, Int>()
    return { c, n ->
        if (n !in indexes) {
            indexes.clear()
            c.findShapes().forEachIndexed { index, shapeNode -> indexes[shapeNode] = index }
        }
        val index = indexes.getValue(n)
        Stagger(
            (index * 1.0 / indexes.size) * (0.5),
            1.0
        )
    }
}

/**
 * Every shape starts at 0, and end times spread across 0.5..1.0, so the last shape ends at 1.0.
 */
fun shapeIndexOutStagger(): (Composition, CompositionNode) -> Stagger {
    val indexes = mutableMapOf<CompositionNode, Int>()
    return { c, n ->
        if (n !in indexes) {
            indexes.clear()
            c.findShapes().forEachIndexed { index, shapeNode -> indexes[shapeNode] = index }
        }
        val index = indexes.getValue(n)
        Stagger(
            0.0,
            (0.5 + 0.5 * ((index + 1.0) / indexes.size))
        )
    }
}


/**
 * A spec looks like "angular 3 90 reverse", which gives window 3, phase 90 and reversed order. The
 * second and third tokens fall back to 0 if they do not parse. "shuffle" and "reverse" are
 * recognised in any position, so "radial reverse" gives window 0, reversed. An unknown or empty
 * name yields simultaneous.
 */
fun stagger(fullname: String): (Composition, CompositionNode) -> Stagger {
    val tokens = fullname.split(" ").map { it.trim() }
    val name = tokens.getOrElse(0) { "none" }
    val arg0 = tokens.getOrNull(1)?.toIntOrNull() ?: 0
    val arg1 = tokens.getOrNull(2)?.toDoubleOrNull() ?: 0.0
    val shuffle = tokens.contains("shuffle")
    val reverse = tokens.contains("reverse")
    return when (name) {
        "vertical" -> verticalStagger(arg0, reverse)
        "radial" -> radialStagger(arg0, reverse)
        "angular" -> angularStagger(arg0, arg1, reverse)
        "horizontal" -> horizontalStagger(arg0, reverse)
        "shapeIndex" -> shapeIndexStagger(arg0, shuffle, reverse)
        "shapeIndexIn" -> shapeIndexInStagger()
        "shapeIndexOut" -> shapeIndexOutStagger()
        "shapeIndexInOut" -> shapeIndexInOutStagger()
        else -> ::simultaneous
    }
}
