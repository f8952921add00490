// Stand-in for the obfuscated w2.g_2: the coroutine context a data store step runs its transform in.
package w2

typealias g_2 = kotlin.coroutines.CoroutineContext
