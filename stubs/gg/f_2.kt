// Stand-in for a minified helper: an Int or 0, and androidx.lifecycle's lifecycleScope.
package gg

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

object f_2 {
    fun t0(value: Int?) = value ?: 0

    fun D(owner: LifecycleOwner) = owner.lifecycleScope
}
