/*
 * Collects a flow in the owner's lifecycle scope only while the owner is at least in the given
 * state, STARTED when null. Collection is cancelled when the owner drops below that state and
 * restarts from the beginning when it returns.
 */
package flowutils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

object FlowCollectors {
    fun <T> collectWithLifecycle(flow: Flow<T>, owner: LifecycleOwner, state: Lifecycle.State?, collector: FlowCollector<T>, mask: Int) =
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(state ?: Lifecycle.State.STARTED) { flow.collect(collector) }
        }
}
