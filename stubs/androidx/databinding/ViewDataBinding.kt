// Stand-in for androidx.databinding.ViewDataBinding, which no registry here serves: it holds the root
// view, d(fieldId) tells of a changed property and o() asks for a rebind, which runs executeBindings once the
// main thread is free, as data binding does.
package androidx.databinding

import android.view.View

abstract class ViewDataBinding(val root: View) {
    protected abstract fun executeBindings()

    // No property-change callback is ever registered here, so a change has no one else to tell.
    fun d(fieldId: Int) = Unit

    fun o() = root.post { executeBindings() }
}
