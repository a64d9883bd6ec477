// Stand-in for androidx.databinding.ViewDataBinding, which no registry here serves: it holds the root view,
// d(fieldId) tells of a changed property, o() asks for a rebind: executeBindings once the main thread is free.
package androidx.databinding

import android.view.View

abstract class ViewDataBinding(val root: View) {
    protected abstract fun executeBindings()

    // No property-change callback is registered in this app, so there is no one to tell.
    fun d(fieldId: Int) = Unit

    fun o() = root.post { executeBindings() }
}
