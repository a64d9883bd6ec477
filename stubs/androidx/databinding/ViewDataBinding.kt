// Stand-in for androidx.databinding.ViewDataBinding, which no registry here serves:
// notifyPropertyChanged() tells no callbacks, requestRebind() runs executeBindings once the main thread is free.
package androidx.databinding

import android.view.View

abstract class ViewDataBinding(val root: View) {
    protected abstract fun executeBindings()

    fun notifyPropertyChanged(fieldId: Int) = Unit

    fun requestRebind() = root.post { executeBindings() }
}
