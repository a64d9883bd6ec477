// Stand-in for a minified helper: androidx.navigation's navOptions builder.
package D2

import androidx.navigation.NavOptionsBuilder
import androidx.navigation.navOptions

object f_2 {
    fun y(builder: (NavOptionsBuilder) -> Unit) = navOptions(builder)
}
