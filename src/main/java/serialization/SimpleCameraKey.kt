package serialization

/**
 * One camera key as a scene file gives it. Null fields leave a channel without a key here;
 * tension, continuity and bias shape the spline through this key.
 */
class SimpleCameraKey(
    val time: Double,
    val x: Double?,
    val y: Double?,
    val z: Double?,
    val tension: Double = 0.0,
    val continuity: Double = 0.0,
    val bias: Double = 0.0
)
