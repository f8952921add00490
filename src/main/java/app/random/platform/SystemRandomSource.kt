/*
 * Each call returns ThreadLocalRandom.current(), the calling thread's own generator, so this class
 * keeps no state.
 */
package app.random.platform

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import app.random.RandomSource

class SystemRandomSource : RandomSource() {
    override fun random(): Random = ThreadLocalRandom.current()
}
