/*
 * Side menu pieces shared across screens. A view model's two buffered flows carry drawer-clear
 * requests and menu item ids. A LinearLayout view adds a notifications switch, a messages count
 * and a calendar entry, in that order.
 */
package com.branelor.core.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModel
import com.branelor.app.R
import kotlinx.coroutines.flow.MutableSharedFlow

class SharedMenuViewModel : ViewModel() {
    val clearDrawerSelection = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Carries menu destination ids; MenuActionsCollector navigates to each one.
     */
    val menuActions = MutableSharedFlow<Int>(extraBufferCapacity = 1)
}

class SideMenuView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val notificationsSwitch = Switch(context).apply { setText(R.string.notifications) }
    val messagesCount = TextView(context)
    val calendarEntry = TextView(context).apply { setText(R.string.calendar) }
    /**
     * Null means no highlighted entry; destination changes set it and clearDrawerSelection clears
     * it.
     */
    var selectedMenuId: Int? = null

    init {
        listOf(notificationsSwitch, messagesCount, calendarEntry).forEach(::addView)
    }

    /**
     * The listener fires on any change of the checked state, whether the user or code changes it.
     */
    fun setSwitchChangedListener(listener: (Boolean) -> Unit) =
        notificationsSwitch.setOnCheckedChangeListener { _, isChecked -> listener(isChecked) }

    /**
     * Shows the plain number, e.g. 5 becomes "5".
     */
    fun setMessagesCount(count: Int) = messagesCount.setText("$count")

    fun setCalendarVisible(visible: Boolean) = calendarEntry.setVisibility(if (visible) VISIBLE else GONE)
}
