/*
 * Back handling for the main activity, enabled from creation; it reads the binding and nav
 * controller, so it must not run before onCreate.
 */
package main

import androidx.activity.OnBackPressedCallback
import androidx.core.view.GravityCompat
import com.branelor.app.main.activity.MainActivity

/** Back: closes the open drawer, else pops the back stack, else finishes the activity. */
class MainBackPressedCallback(private val activity: MainActivity, kind: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val drawer = activity.requireBinding().drawerLayout
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers()
        } else if (activity.navController.previousBackStackEntry != null) {
            activity.navController.popBackStack()
        } else {
            activity.finish()
        }
    }
}
