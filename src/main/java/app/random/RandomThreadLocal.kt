package app.random

/**
 * Gives each thread its own java.util.Random.
 */
class RandomThreadLocal(val kind: Int) : ThreadLocal<Any>() {
    override fun initialValue(): Any = java.util.Random()
}
