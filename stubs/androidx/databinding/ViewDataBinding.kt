// Stand-in for androidx.databinding.ViewDataBinding, which no registry here serves: d() tells no callbacks,
// o() runs executeBindings once the main thread is free.
package androidx.databinding

import android.view.View

abstract class ViewDataBinding(val root: View) {
    protected abstract fun executeBindings()

    fun d(fieldId: Int) = Unit

    fun o() = root.post { executeBindings() }
}
