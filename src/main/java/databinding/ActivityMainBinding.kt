/*
 * The binding's root must be the DrawerLayout and must contain the side menu, chatter and rooms
 * badge views, or construction throws. On a rebind, the impl copies the view model's notification
 * permission flag into the switch only when dirty bit 1 is set.
 */
package databinding

import android.view.View
import androidx.databinding.ViewDataBinding
import androidx.drawerlayout.widget.DrawerLayout
import com.branelor.app.R
import com.branelor.app.main.activity.MainActivityViewModel
import com.branelor.core.ui.SideMenuView

/** Written by hand as data binding would generate it for layout activity_main. */
abstract class ActivityMainBinding(root: View) : ViewDataBinding(root) {
    val drawerLayout = root as DrawerLayout
    val sideMenu: SideMenuView = root.findViewById(R.id.side_menu)!!
    val communicationChatter: View = root.findViewById(R.id.communication_chatter)!!
    val roomsMenuBadgeView: View = root.findViewById(R.id.rooms_menu_badge_view)!!
}

class ActivityMainBindingImpl(root: View) : ActivityMainBinding(root) {
    var mViewModel: MainActivityViewModel? = null
    var mDirtyFlags = 0L

    override fun executeBindings() {
        // Reads and clears the flags under the lock, so a change flagged meanwhile waits for the
        // next pass.
        val dirtyFlags = synchronized(this) { mDirtyFlags.also { mDirtyFlags = 0L } }
        // Does nothing without a view model, even when bit 1 is set.
        if (dirtyFlags and 1L != 0L) mViewModel?.let { sideMenu.notificationsSwitch.isChecked = it.hasNotificationsPermission }
    }
}
