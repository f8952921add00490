// Stand-in for the obfuscated P2.w_2: o runs a block in another coroutine context and returns its
// result (kotlinx-coroutines' withContext).
package P2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

object w_2 {
    suspend fun <T> o(context: w2.g_2, block: suspend CoroutineScope.() -> T): T = withContext(context, block)
}
