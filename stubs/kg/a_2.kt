// Stand-in for a minified helper: kotlin's listOf and kotlinx.coroutines' shareIn.
package kg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn

object a_2 {
    fun <T> P(vararg elements: T): List<T> = listOf(*elements)

    fun <T> d0(flow: Flow<T>, scope: CoroutineScope, started: SharingStarted, replay: Int) =
        flow.shareIn(scope, started, replay)
}
