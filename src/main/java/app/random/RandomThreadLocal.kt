/*
 * initialValue() runs on a thread's first get(), so each thread gets a Random of its own.
 */
package app.random

/**
 * Gives each thread its own java.util.Random.
 */
class RandomThreadLocal : ThreadLocal<Any>() {
    override fun initialValue(): Any = java.util.Random()
}
