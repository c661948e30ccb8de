/*
 * Describes one layer as mutable settings and expands it into timed copies through flatten.
 * flatten makes repeats + 1 copies. It copies every setting except repeatKeys and gives each copy
 * repeats 0. Start times step forward by the repeat interval. When repeatKeys is set, each copy's
 * Double settings are read through reflection. Channels named after the properties are sampled at
 * the copy's normalised position. The results go into a scratch layer, and chosen fields are
 * copied from it onto the copy.
 */
package serialization

import keyframer.Keyframer
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.createType
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability

import org.openrndr.color.ColorRGBa
import org.openrndr.extras.easing.Easing

class SimpleLayer {
    var time: Double = 0.0
    var duration: Double = 1.0

    var file = "svg/missing.svg"
    var pattern: String? = null
    var patternX:Double = 0.0
    var patternY:Double = 0.0
    var patternScale:Double = 1.0
    var patternScrollX:Double = 0.0
    var patternScrollY:Double = 0.0

    var scale = 1.0
    var distance = 10.0

    var x = 0.0
    var y = 0.0

    var roll = 0.0
    var pitch = 0.0
    var yaw = 0.0

    var stroke: ColorRGBa? = null
    var strokeWeight: Double = 1.0

    var fill: ColorRGBa? = null
    var hue: Double = 0.0
    var brightness: Double = 1.0
    var saturation: Double = 1.0
    var phase: Double = 0.0

    /**
     * Four Double values. flatten hands each copy this same array reference, so changing an
     * element in one layer changes it in all of them.
     */
    var envelope: Array<Double> = arrayOf(0.0, 0.5, 0.5, 1.0)

    var animation = "flipX"
    var animationEasing: Easing = Easing.Linear

    var animationStagger = "none"
    var animationStaggerEasing: Easing = Easing.Linear

    var lineStagger = "none"
    var lineStaggerEasing: Easing = Easing.Linear
    var lineEasing:Easing = Easing.Linear
    var lineShift = "none"
    var lineGrow = LineGrow.LeftRight

    var lineTipLength:Double = 0.01

    var type = "stroke"

    var repeats = 0
    var repeatInterval = 1.0

    /**
     * Channels are looked up by Double property name. This is read only by flatten and is never
     * carried onto the copies it makes.
     */
    var repeatKeys: Keyframer<CascadingLayer, SimpleLayer>? = null

    var tracking = Tracking.Fixed
    var trackingSpeed = 0.0
    var trackingOffset = 0.0

    /**
     * Returns repeats + 1 layers for repeats of 0 or more, and an empty list for a negative count.
     * Copies come out with repeats 0 and no repeatKeys, so flattening a copy returns only one
     * layer.
     */
    fun flatten(): List<SimpleLayer> {
        // Running start time, advanced after each copy is built.
        var layerTime = time
        return (0..repeats).map {
            // Captures the source layer, because inside apply the receiver is the new copy.
            val that = this
            val kf = repeatKeys
            SimpleLayer().apply {
                this.time = layerTime
                duration = that.duration
                file = that.file
                scale = that.scale
                pattern = that.pattern
                distance = that.distance
                x = that.x
                y = that.y
                roll = that.roll
                pitch = that.pitch
                stroke = that.stroke
                strokeWeight = that.strokeWeight
                fill = that.fill
                hue = that.hue
                brightness = that.brightness
                saturation = that.saturation
                yaw = that.yaw
                phase = that.phase
                envelope = that.envelope
                animation = that.animation
                animationEasing = that.animationEasing
                animationStagger = that.animationStagger
                animationStaggerEasing = that.animationStaggerEasing
                lineStagger = that.lineStagger
                lineStaggerEasing = that.lineStaggerEasing
                lineShift = that.lineShift
                lineGrow = that.lineGrow
                lineTipLength = that.lineTipLength
                type = that.type
                repeats = 0
                repeatInterval = that.repeatInterval
                patternX = that.patternX
                patternY = that.patternY
                patternScrollX = that.patternScrollX
                patternScrollY = that.patternScrollY
                patternScale = that.patternScale
                tracking = that.tracking
                trackingOffset = that.trackingOffset
                trackingSpeed = that.trackingSpeed
                lineEasing = that.lineEasing

                // it is the zero-based copy index from the range above.
                if (kf != null) {
                    // Normalised repeat position. For example, repeats 4 gives 0, 0.25, 0.5, 0.75
                    // and 1; repeats 0 gives the single copy position 0.
                    val frameTime = if (that.repeats == 0) 0.0 else it.toDouble() / that.repeats

                    // evaluate every keyframed Double property of a fresh layer at this repeat's position
                    val kv = SimpleLayer::class.primaryConstructor!!.call()
                    // Collects properties whose non-null form is Double. Every Double here is a
                    // var, which the cast to a mutable property relies on.
                    val doubles = SimpleLayer::class.declaredMemberProperties.filter { property ->
                        property.returnType.withNullability(false).isSubtypeOf(Double::class.createType())
                    }.map { property ->
                        @Suppress("UNCHECKED_CAST")
                        property as KMutableProperty1<SimpleLayer, Double>
                    }
                    // A property with no matching channel keeps the scratch layer's constructor
                    // default.
                    doubles.forEach { d ->
                        kf.channels[d.name]?.let { c ->
                            d.set(kv, c.position(frameTime))
                        }
                    }

                    // Each field listed here is overwritten from the scratch layer. So a field
                    // without a channel gets the class default, not the source's value. For
                    // example, scale becomes 1.0 even if the source had 3.0.
                    distance = kv.distance
                    duration = kv.duration
                    x = kv.x
                    y = kv.y
                    hue = kv.hue
                    saturation = kv.saturation
                    brightness = kv.brightness
                    scale = kv.scale
                    roll = kv.roll
                    pitch = kv.pitch
                    phase = kv.phase
                    yaw = kv.yaw
                    repeatInterval = kv.repeatInterval
                    strokeWeight = kv.strokeWeight
                    trackingSpeed = kv.trackingSpeed
                    trackingOffset = kv.trackingOffset
                    lineTipLength = kv.lineTipLength
                    patternX = kv.patternX
                    patternY = kv.patternY
                    patternScale = kv.patternScale
                    patternScrollX = kv.patternScrollX
                    patternScrollY = kv.patternScrollY

                }


                // Uses the copy's repeatInterval, which may itself be keyframed. For example, time
                // 2, interval 0.5 and repeats 2 give start times 2, 2.5 and 3.
                layerTime += repeatInterval
            }
        }
    }
}
