// Stand-in for androidx.databinding.ViewDataBinding, which no registry here serves: it holds the root view,
// d(fieldId) tells property-change callbacks (this app registers none), o() asks for a rebind: executeBindings
// once the main thread is free.
package androidx.databinding

import android.view.View

abstract class ViewDataBinding(val root: View) {
    protected abstract fun executeBindings()

    fun d(fieldId: Int) = Unit

    fun o() = root.post { executeBindings() }
}
