package keyframer

import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

/**
 * Keyframes read from keys of type K into values of type V, each channel following a
 * Kochanek–Bartels (tension, continuity, bias) spline through its keys.
 */
class KeyframerTCB<K : Any, V> {
    val channels: MutableMap<String, KeyframerTCBChannel> = mutableMapOf()

    /**
     * Adds one key: its time, tension, continuity and bias, and a key to the channel of every other
     * Double property that is not null.
     */
    fun add(key: K) {
        @Suppress("UNCHECKED_CAST")
        val values = key::class.memberProperties.associate { it.name to (it as KProperty1<K, Any?>).get(key) }
        fun param(name: String) = values[name] as? Double ?: 0.0
        values.filterKeys { it !in listOf("time", "tension", "continuity", "bias") }.forEach { (name, value) ->
            if (value is Double) {
                channels.getOrPut(name) { KeyframerTCBChannel() }
                    .add(param("time"), value, param("tension"), param("continuity"), param("bias"))
            }
        }
    }
}

class KeyframerTCBChannel {
    private class Key(val time: Double, val value: Double, val tension: Double, val continuity: Double, val bias: Double)

    private val keys = mutableListOf<Key>()

    fun add(time: Double, value: Double, tension: Double, continuity: Double, bias: Double) {
        val index = keys.indexOfFirst { it.time > time }.let { if (it == -1) keys.size else it }
        keys.add(index, Key(time, value, tension, continuity, bias))
    }

    /**
     * The value at time: the first value before the first key, the last value after the last key,
     * and between two keys a Hermite curve whose tangents follow each key's tension, continuity
     * and bias.
     */
    fun position(time: Double): Double {
        if (time <= keys.first().time) return keys.first().value
        val next = keys.indexOfFirst { it.time > time }
        if (next == -1) return keys.last().value
        val k1 = keys[next - 1]
        val k2 = keys[next]
        val p0 = keys.getOrElse(next - 2) { k1 }.value
        val p3 = keys.getOrElse(next + 1) { k2 }.value
        val p1 = k1.value
        val p2 = k2.value
        val out = (1 - k1.tension) * (1 + k1.bias) * (1 + k1.continuity) / 2 * (p1 - p0) +
                (1 - k1.tension) * (1 - k1.bias) * (1 - k1.continuity) / 2 * (p2 - p1)
        val `in` = (1 - k2.tension) * (1 + k2.bias) * (1 - k2.continuity) / 2 * (p2 - p1) +
                (1 - k2.tension) * (1 - k2.bias) * (1 + k2.continuity) / 2 * (p3 - p2)
        val s = (time - k1.time) / (k2.time - k1.time)
        val s2 = s * s
        val s3 = s2 * s
        return (2 * s3 - 3 * s2 + 1) * p1 + (s3 - 2 * s2 + s) * out + (-2 * s3 + 3 * s2) * p2 + (s3 - s2) * `in`
    }
}
