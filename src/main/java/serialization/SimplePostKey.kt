/*
 * Immutable key with a required time and the same setting names as PostKey as nullable Doubles. It
 * also takes an easing that defaults to null, so a key may leave any value unset.
 */
package serialization

import org.openrndr.extras.easing.Easing

class SimplePostKey(
    val time: Double,
    val rbAmp0: Double?,
    val rbAmp1: Double?,
    val rbVignette: Double?,
    val rbAberration: Double?,
    val rbScale: Double?,
    val rgRows: Double?,
    val rgSeparation: Double?,
    val rgAmplitude: Double?,
    val rgPhase: Double?,
    val piIntensity: Double?,
    val oiIntensity: Double?,
    val vcrAmplitude: Double?,
    val easing: Easing? = null,
    val gSigma: Double?,
    val gNarrowGain: Double?,
    val gWideGain: Double?,
    val gGain: Double?
)
