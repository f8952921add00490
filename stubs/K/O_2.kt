// Stand-in for the data store library's obfuscated K.O_2: a data store holding one value in
// memory, with a version counter raised on each write and a cache of its current state.
package K

class O_2(private var value: Any?) {
    private var version = 0

    /** The in-memory cache: i() is its state, a() the store's version. */
    val h = Cache()

    inner class Cache {
        var state: k0_2 = c_2(value?.hashCode() ?: 0, version, value)

        fun i(): k0_2 = state

        fun a(): Int = version
    }

    /** Reads the stored value into the cache. */
    fun h() {
        h.state = c_2(value?.hashCode() ?: 0, version, value)
    }

    /** The cached state. */
    fun e(locked: Boolean): Any = h.i()

    /** Reads the stored value and returns the state read. */
    fun f(locked: Boolean): Any {
        h()
        return h.i()
    }

    /** The cache again; its a() is the version counter. */
    fun g(): Cache = h

    /** The stored value. */
    fun i(): Any? = value

    /** Stores a new value, raising the version; updateCache also puts it in the cache. */
    fun j(newValue: Any?, updateCache: Boolean): Int {
        value = newValue
        version++
        if (updateCache) {
            h()
        }
        return version
    }
}
