package keyframer

/**
 * Keyframes read from keys of type K into values of type V, one channel per property name.
 */
class Keyframer<K, V> {
    val channels: MutableMap<String, KeyframerChannel> = mutableMapOf()
}

class KeyframerChannel {
    private class Key(val time: Double, val value: Double, val easing: (Double, Double, Double, Double) -> Double)

    private val keys = mutableListOf<Key>()

    /**
     * Adds a key; its easing, (t, b, c, d) -> Double, shapes the segment that leads into it.
     */
    fun add(time: Double, value: Double, easing: (Double, Double, Double, Double) -> Double) {
        val index = keys.indexOfFirst { it.time > time }.let { if (it == -1) keys.size else it }
        keys.add(index, Key(time, value, easing))
    }

    /**
     * The value at time: the first value before the first key, the last value after the last key.
     */
    fun position(time: Double): Double {
        if (time <= keys.first().time) return keys.first().value
        val next = keys.indexOfFirst { it.time > time }
        if (next == -1) return keys.last().value
        val k0 = keys[next - 1]
        val k1 = keys[next]
        return k1.easing((time - k0.time) / (k1.time - k0.time), k0.value, k1.value - k0.value, 1.0)
    }
}
