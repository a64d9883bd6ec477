/*
 * Adapts a lambda to a LiveData observer of any value type.
 */
package observers

import androidx.lifecycle.Observer

class LambdaObserver(kind: Int, private val block: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = block(value)
}
