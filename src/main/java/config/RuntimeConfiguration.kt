/*
 * Holds fixed window, render, playback and development-mode settings passed around at startup.
 */
package config

class RuntimeConfiguration(
    val windowWidth: Int,
    val windowHeight: Int,
    val renderWidth: Int,
    val renderHeight: Int,
    val fullscreen: Boolean,
    val loop: Boolean,
    val runLength: Double,
    val developmentMode: Boolean,

    )
