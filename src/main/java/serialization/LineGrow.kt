package serialization

/**
 * How a stroke layer grows its lines: from the start to the end of each contour, from the
 * contour's start point in both directions, or as two tips that run along the visible span.
 */
enum class LineGrow {
    LeftRight,
    Center,
    LeftRightTips
}
