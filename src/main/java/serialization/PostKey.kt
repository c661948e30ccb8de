/*
 * Mutable record of a time plus Double settings grouped by name prefix, each starting from a fixed
 * default such as 0.0 or 1.0.
 */
package serialization

class PostKey {
    var time = 0.0

    var rbAmp0 = 0.5
    var rbAmp1 = 0.5
    var rbVignette = 1.0
    var rbAberration = 0.0
    var rbScale = 1.0

    var rgRows = 1.0
    var rgSeparation = 0.0
    var rgAmplitude = 0.0
    var rgPhase = 0.0

    var piIntensity = 1.0

    var oiIntensity = 1.0

    var vcrAmplitude = 0.0

    var gSigma = 3.0
    var gNarrowGain = 1.0
    var gWideGain = 1.0
    var gGain = 1.0
}
