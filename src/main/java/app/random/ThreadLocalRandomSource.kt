/*
 * Returns whatever threadLocalRandom.get() yields, cast to Random; any other value throws
 * ClassCastException.
 */
package app.random

import java.util.Random

class ThreadLocalRandomSource : RandomSource() {
    val threadLocalRandom = RandomThreadLocal()

    override fun random() = threadLocalRandom.get() as Random
}
