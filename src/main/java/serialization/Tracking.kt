package serialization

/**
 * Fixed layers stay where their transform puts them; Camera layers follow the scene's camera keys.
 */
enum class Tracking {
    Fixed,
    Camera
}
