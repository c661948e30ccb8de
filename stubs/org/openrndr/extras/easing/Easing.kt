/*
 * Stand-in for orx-easing, which the registry here does not serve: the easings this project
 * names, each a (t, b, c, d) -> Double that runs from b at t = 0 to b + c at t = d.
 */
package org.openrndr.extras.easing

enum class Easing(val function: (Double, Double, Double, Double) -> Double) {
    Linear({ t, b, c, d -> b + c * (t / d) }),
    CubicInOut({ t, b, c, d ->
        val x = t / (d / 2)
        if (x < 1) b + c / 2 * x * x * x else b + c / 2 * ((x - 2) * (x - 2) * (x - 2) + 2)
    })
}
