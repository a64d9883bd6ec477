// Stand-in for a minified helper: androidx.lifecycle's viewModelScope.
package I0

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

object d_2 {
    fun l(viewModel: ViewModel) = viewModel.viewModelScope
}
