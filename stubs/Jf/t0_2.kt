// Stand-in for a minified helper: the kotlinx.coroutines SharingStarted.WhileSubscribed() policy.
package Jf

import kotlinx.coroutines.flow.SharingStarted

object t0_2 {
    val a = SharingStarted.WhileSubscribed()
}
