/*
 * Describes animated layers whose settings may be left unset, so that several layers can be
 * stacked and then turned into a fully specified SimpleLayer. A null field means "not set here".
 * The plus operator merges two layers field by field, and resolve fills each remaining gap with a
 * default. When repeat keys are present, resolve also builds a Keyframer of Double channels.
 * Before building it, resolve writes the resolved values back into the receiver's own fields.
 */
package serialization

import keyframer.Keyframer
import keyframer.KeyframerChannel
import kotlin.reflect.KProperty1
import kotlin.reflect.full.createType
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.withNullability
import org.openrndr.color.ColorRGBa
import org.openrndr.extras.easing.Easing

class CascadingLayer {
    var time: Double? = null
    var type: String? = null
    var pattern: String? = null
    var patternX: Double? = null
    var patternY: Double? = null
    var patternScale: Double? = null
    var patternScrollX: Double? = null
    var patternScrollY: Double? = null
    var duration: Double? = null
    var file: String? = null
    var scale: Double? = null
    var distance: Double? = null
    /**
     * Holds a hexadecimal colour string that resolve parses in base 16; the same applies to
     * stroke.
     */
    var fill: String? = null
    var stroke: String? = null
    var strokeWeight: Double? = null
    var hue: Double? = null
    var saturation: Double? = null
    var brightness: Double? = null

    var x: Double? = null

    var y: Double? = null

    var roll: Double? = null

    var pitch: Double? = null

    var yaw: Double? = null

    var animation: String? = null
    var animationEasing: Easing? = null

    var lineEasing: Easing? = null
    var lineStagger: String? = null
    var lineShift: String? = null
    var lineStaggerEasing: Easing? = null
    var lineGrow: LineGrow? = null

    var lineTipLength: Double? = null
    var animationStagger: String? = null
    var animationStaggerEasing: Easing? = null

    var prototype: String? = null
    /**
     * Being an array, the envelope is never keyframed; resolve only copies it or supplies its
     * default.
     */
    var envelope: Array<Double>? = null

    var repeats: Int? = null
    var repeatInterval: Double? = null
    /**
     * Each key's non-null Double fields become keyframes, and the key's time sets where they fall.
     */
    var repeatKeys: List<CascadingLayer>? = null

    var phase: Double? = null
    var easing: Easing? = null

    var tracking: Tracking? = null
    var trackingOffset: Double? = null
    var trackingSpeed: Double? = null

    /**
     * The merge is left-biased: a value on the left operand wins, and the right one only fills
     * nulls. For example, a.x=2 plus b.x=5, b.y=3 gives x=2, y=3, while b plus a gives x=5, so
     * order matters. The operands are not changed, but the envelope array and the repeatKeys list
     * are shared by reference.
     */
    operator fun plus(other: CascadingLayer): CascadingLayer {
        val r = CascadingLayer()
        r.prototype = prototype ?: other.prototype
        r.time = time ?: other.time
        r.duration = duration ?: other.duration
        r.file = file ?: other.file
        r.scale = scale ?: other.scale
        r.distance = distance ?: other.distance
        r.pattern = pattern ?: other.pattern
        r.patternX = patternX ?: other.patternX
        r.patternY = patternY ?: other.patternY
        r.patternScale = patternScale ?: other.patternScale
        r.patternScrollX = patternScrollX ?: other.patternScrollX
        r.patternScrollY = patternScrollY ?: other.patternScrollY
        r.x = x ?: other.x
        r.y = y ?: other.y
        r.roll = roll ?: other.roll
        r.pitch = pitch ?: other.pitch
        r.yaw = yaw ?: other.yaw
        r.fill = fill ?: other.fill
        r.stroke = stroke ?: other.stroke
        r.strokeWeight = strokeWeight ?: other.strokeWeight
        r.hue = hue ?: other.hue
        r.brightness = brightness ?: other.brightness
        r.saturation = saturation ?: other.saturation
        r.animation = animation ?: other.animation
        r.animationStagger = animationStagger ?: other.animationStagger
        r.animationStaggerEasing = animationStaggerEasing ?: other.animationStaggerEasing
        r.animationEasing = animationEasing ?: other.animationEasing
        r.lineEasing = lineEasing ?: other.lineEasing
        r.lineStagger = lineStagger ?: other.lineStagger
        r.lineStaggerEasing = lineStaggerEasing ?: other.lineStaggerEasing
        r.lineShift = lineShift ?: other.lineShift
        r.lineGrow = lineGrow ?: other.lineGrow
        r.lineTipLength = lineTipLength ?: other.lineTipLength
        r.envelope = envelope ?: other.envelope
        r.type = type ?: other.type
        r.repeats = repeats ?: other.repeats
        r.repeatInterval = repeatInterval ?: other.repeatInterval
        r.repeatKeys = repeatKeys ?: other.repeatKeys
        r.phase = phase ?: other.phase
        r.easing = easing ?: other.easing
        r.tracking = tracking ?: other.tracking
        r.trackingOffset = trackingOffset ?: other.trackingOffset
        r.trackingSpeed = trackingSpeed ?: other.trackingSpeed

        return r
    }

    /**
     * Fills each unset field with a fixed default and converts the colour strings. It also builds
     * the repeat-key keyframer when repeatKeys is set.
     */
    fun resolve(): SimpleLayer {
        val r = SimpleLayer()
        r.time = time ?: 0.0
        r.duration = duration ?: 1.0
        // Unlike the other fields, pattern has no default and stays null when unset.
        r.pattern = pattern
        r.file = file ?: "svg/g0-001.svg"
        r.scale = scale ?: 1.0
        r.distance = distance ?: 10.0
        r.patternX = patternX ?: 0.0
        r.patternY = patternY ?: 0.0
        r.patternScale = patternScale ?: 1.0
        r.patternScrollX = patternScrollX ?: 0.0
        r.patternScrollY = patternScrollY ?: 0.0
        r.x = x ?: 0.0
        r.y = y ?: 0.0
        r.roll = roll ?: 0.0
        r.pitch = pitch ?: 0.0
        r.phase = phase ?: 0.0
        // "ff0000" parses to 16711680 and then to a colour. "#ff0000" fails to parse, and so does
        // "ffffffff", which is above Int.MAX_VALUE; both give a null fill instead of an error.
        r.fill = fill?.toIntOrNull(16)?.let { ColorRGBa.fromHex(it) }
        r.stroke = stroke?.toIntOrNull(16)?.let { ColorRGBa.fromHex(it) }

        r.strokeWeight = strokeWeight ?: 1.0
        r.hue = hue ?: 0.0
        r.brightness = brightness ?: 1.0
        r.saturation = saturation ?: 1.0

        r.yaw = yaw ?: 0.0
        r.animation = animation ?: "flipX"

        r.lineEasing = lineEasing ?: Easing.Linear
        r.lineStagger = lineStagger ?: "none"
        r.lineStaggerEasing = lineStaggerEasing ?: Easing.Linear
        r.lineShift = lineShift ?: "none"
        r.lineGrow = lineGrow ?: LineGrow.LeftRight
        r.lineTipLength = lineTipLength ?: 0.01

        r.animationStagger = animationStagger ?: "none"
        r.animationEasing = animationEasing ?: Easing.Linear

        r.animationStaggerEasing = animationStaggerEasing ?: Easing.Linear

        r.envelope = envelope ?: arrayOf(0.0, 0.5, 0.5, 1.0)

        r.type = type ?: "stroke"

        r.repeats = repeats ?: 0
        r.repeatInterval = repeatInterval ?: 1.0
        r.tracking = tracking ?: Tracking.Fixed
        r.trackingOffset = trackingOffset ?: 0.0
        r.trackingSpeed = trackingSpeed ?: 0.0

        // Seed every Double channel with the resolved values at time 0,
        // then add each repeat key at its time normalized by the latest key time.
        r.repeatKeys = repeatKeys?.let { keys ->
            val keyframer = Keyframer<CascadingLayer, SimpleLayer>()
            // This run has no receiver of its own, so these assignments overwrite the enclosing
            // CascadingLayer's fields. After this block the receiver's listed Double fields are no
            // longer null. Fields not listed here, such as time and lineTipLength, are seeded only
            // if they were already set.
            run {
                x = r.x
                y = r.y
                distance = r.distance
                pitch = r.pitch
                yaw = r.yaw
                roll = r.roll
                phase = r.phase
                duration = r.duration
                repeatInterval = r.repeatInterval
                saturation = r.saturation
                hue = r.hue
                brightness = r.brightness
                patternX = r.patternX
                patternY = r.patternY
                patternScale = r.patternScale
                patternScrollX = r.patternScrollX
                patternScrollY = r.patternScrollY
                strokeWeight = r.strokeWeight
                trackingSpeed = r.trackingSpeed
                trackingOffset = r.trackingOffset

                val startTime = 0.0
                val startEasing = Easing.Linear.function
                // Only properties whose type is Double or Double? pass the filter, so Int, String,
                // Easing and array fields never get channels. Each channel is named after its
                // property.
                this::class.declaredMemberProperties.filter {
                    it.returnType.withNullability(false).isSubtypeOf(Double::class.createType())
                }.forEach {

                    (it as KProperty1<CascadingLayer, Double?>).get(this)?.let { value ->
                        keyframer.channels.getOrPut(it.name) { KeyframerChannel() }.add(startTime, value, startEasing)
                    }
                }
            }
            // A key with a null time counts as 1.0 when picking the maximum, but maxTime falls
            // back to 1.0 if that key's time is null. For times 2.0, null and 4.0, maxTime is 4.0,
            // so the keys land at 0.5, 0.25 and 1.0. With an empty list, maxTime stays 1.0 and no
            // keys are added.
            val lastKey = keys.maxByOrNull { it.time ?: 1.0 }
            val maxTime = lastKey?.time ?: 1.0
            keys.forEach { key ->
                val keyTime = key.time?.let { it / maxTime } ?: (1.0 / maxTime)
                // The key's easing applies to every channel that the key contributes to. When no
                // easing is set, linear is used.
                val keyEasing = key.easing?.function ?: Easing.Linear.function
                // The time field is itself a Double?, so a key with a time also adds that raw,
                // unnormalized time to a channel named "time".
                key::class.declaredMemberProperties.filter {
                    it.returnType.withNullability(false).isSubtypeOf(Double::class.createType())
                }.forEach {
                    (it as KProperty1<CascadingLayer, Double?>).get(key)?.let { value ->
                        keyframer.channels.getOrPut(it.name) { KeyframerChannel() }.add(keyTime, value, keyEasing)
                    }
                }
            }
            // The keyframer becomes SimpleLayer.repeatKeys. It is null when repeatKeys is null,
            // and holds only the time-0 seeds when the list is empty.
            keyframer
        }
        return r
    }
}
