/*
 * Adapts a java.util.Random to Kotlin's Random by implementing only nextBits; Kotlin's other draws
 * build on that method.
 */
package app.random

/**
 * A Kotlin Random drawing its bits from the java.util.Random that random() gives.
 */
abstract class RandomSource : kotlin.random.Random() {
    abstract fun random(): java.util.Random

    /**
     * Keeps the top bitCount bits of one nextInt(): for 8, ushr 24 leaves 0..255. For 0 the shift
     * is by 32, which the JVM treats as 0, so the mask (-0 shr 31 = 0) forces the result to 0.
     */
    override fun nextBits(bitCount: Int): Int =
        (random().nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)
}
