package serialization

import org.openrndr.math.Vector3

/**
 * The camera as sampled at one moment: each Double is read from the camera channel of its name.
 */
class CameraKey {
    var x = 0.0
    var y = 0.0
    var z = 0.0

    val position: Vector3
        get() = Vector3(x, y, z)
}
