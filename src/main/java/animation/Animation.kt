package animation

import org.openrndr.math.Matrix44
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.transform

/**
 * Layer animation by name, a function of the layer's eased 0..1 time: "flipX" flips about the X
 * axis over the layer's life; any other name is no animation.
 */
fun animation(name: String): (Double) -> Matrix44 = when (name) {
    "flipX" -> { t -> transform { rotate(Vector3.UNIT_X, 180.0 * t) } }
    else -> { _ -> Matrix44.IDENTITY }
}
