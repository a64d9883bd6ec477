/*
 * Robolectric tests that launch MainActivity with a chosen intent and check navigation, push
 * handling, the drawer, the side menu, the permission request and badges. The controller is lazy
 * and builds and sets up the activity on first use, so each test sets preferences and the intent
 * before it first touches the activity. A language is stored up front so that tests do not land on
 * language selection; one test removes it. The helpers read the current destination, its arguments
 * and the binding from the live activity.
 */
package com.branelor.app.main.activity

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.core.view.GravityCompat.START
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.branelor.app.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import routes.Route
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = app.getSharedPreferences("main", 0).also { it.edit().putString("language", "en").commit() }
    private var intent: Intent? = null
    private val controller by lazy {
        // The view model factory is kept from the first test's application: start from this one.
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // setup() runs create, start, resume and visible, so observers and collectors are live
        // before the first assertion.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
    private val activity get() = controller.get()
    private val model get() = activity.mainActivityViewModel
    private val binding get() = activity.requireBinding()
    private val drawer get() = binding.drawerLayout
    /**
     * Null until the nav graph has a destination.
     */
    private val at get() = activity.navController.currentDestination?.id
    /**
     * Throws if there is no back stack entry or if it has no arguments.
     */
    private val arguments get() = activity.navController.currentBackStackEntry!!.arguments!!

    private fun set(key: String, value: Any?) =
        preferences.edit().apply { if (value is Boolean) putBoolean(key, value) else putString(key, value as String?) }.commit()

    /** Runs what is queued, and lets the drawer finish sliding as a drawn frame would. */
    private fun idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        drawer.computeScroll()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Builds a push intent whose content is a JSON string.
     */
    private fun push(type: String, content: String) = Intent().putExtra("content_type", type).putExtra("content", content)

    @Test
    fun startsOnWelcome() = assertEquals(R.id.welcome, at)

    @Test
    fun signedInPushOpensMessages() {
        set("selected_account", "a1")
        intent = push("messages", """{"resourceId":"t9"}""")
        // The launch intent alone must open messages with the thread id from the push.
        assertEquals(listOf(R.id.messages, "t9"), listOf(at, arguments.getString("chatThreadId")))
        // A second push delivered through onNewIntent must replace the thread id.
        controller.newIntent(push("messages", """{"resourceId":"t8"}"""))
        assertEquals("t8", arguments.getString("chatThreadId"))
    }

    @Test
    fun signedOutPushOpensLoginThenStreams() {
        intent = push("streams", """{"streamId":"s5","wards":["w1","w2"]}""")
        // While signed out, the push must land on login and still store the first ward, w1.
        assertEquals(listOf(R.id.login, "w1"), listOf(at, preferences.getString("last_selected_ward", null)))
        set("selected_account", "a1")
        // Once an account is stored, a refresh must send the waiting route to streams, with the
        // announcement id.
        model.refresh()
        assertEquals(listOf(R.id.streams, "s5"), listOf(at, arguments.getString("announcementId")))
    }

    @Test
    fun pushBranches() {
        set("selected_account", "a1")
        intent = push("messages", "{}").putExtra("secondary_organization_id", "42")
        activity.navigateTo(R.id.streams, null)
        controller.newIntent(intent)
        controller.newIntent(push("grades", "{}"))
        // The unknown type "grades" must not move away from streams, and secondaryOrganizationId
        // must end at 0.
        assertEquals(listOf(R.id.streams, 0L), listOf(at, model.secondaryOrganizationId))
    }

    @Test
    fun eventsNestedDestinationsAndResultOk() {
        model.router.navigate(Route.CLASSWORK)
        model.canCaptureCameraEvent.tryEmit(true)
        // The camera event must record classwork under "destination" and leave
        // shouldContinueNavigation false.
        assertEquals(listOf(R.id.classwork, false), listOf(arguments.getInt("destination"), model.shouldContinueNavigation.value))
        model.shouldContinueNavigation.value = true
        // Result code -1 is RESULT_OK; afterwards shouldContinueNavigation must be false again.
        shadowOf(activity).callOnActivityResult(0, -1, null)
        assertEquals(false, model.shouldContinueNavigation.value)
        model.canCreatePostEvent.tryEmit(true)
        model.classworkNavigation.tryEmit("c7")
        assertEquals("c7", arguments.getString("classId"))
        // Clicking the chatter view must open chatter.
        binding.communicationChatter.performClick()
        assertEquals(R.id.chatter, at)
    }

    @Test
    fun leavingABadgeParent() {
        model.router.navigate(Route.LOGIN)
        activity.navigateTo(R.id.rooms, null)
        activity.navigateTo(R.id.login, null)
        // Moving to login while LOGIN is the command keeps it.
        assertEquals(Route.LOGIN, model.navigationCommand.value)
        activity.navigateTo(R.id.chatter, null)
        model.roomsBadgeVisible.value = true
        activity.navigateTo(R.id.streams, null)
        // Leaving chatter for streams must hide the rooms badge and clear the command to null.
        assertEquals(listOf(GONE, null), listOf(binding.roomsMenuBadgeView.visibility, model.navigationCommand.value))
    }

    @Test
    fun resumeStartsATestAccountOver() {
        set("is_test_account", true)
        activity.navigateTo(R.id.streams, null)
        // On resume, a test account must start over at welcome.
        controller.pause().resume()
        assertEquals(R.id.welcome, at)
    }

    @Test
    fun resumeRefreshesButOnLogin() {
        activity.navigateTo(R.id.login, null)
        set("calendar_module_enabled", true)
        // While on login, resume must leave the calendar entry hidden even though the preference
        // is on; on streams it must show the entry.
        controller.pause().resume()
        assertEquals(GONE, binding.sideMenu.calendarEntry.visibility)
        activity.navigateTo(R.id.streams, null)
        controller.pause().resume()
        assertEquals(VISIBLE, binding.sideMenu.calendarEntry.visibility)
        // After recreation, the camera event must still work and record streams as the
        // destination.
        controller.recreate()
        model.canCaptureCameraEvent.tryEmit(true)
        assertEquals(R.id.streams, arguments.getInt("destination"))
    }

    @Test
    fun languageAndSideMenuSelection() {
        set("language", null)
        // Lock mode 1 is LOCK_MODE_LOCKED_CLOSED.
        assertEquals(listOf(R.id.language, 1), listOf(at, drawer.getDrawerLockMode(START)))
        activity.navigateTo(R.id.messages, null)
        assertEquals(R.id.messages, binding.sideMenu.selectedMenuId)
        activity.sharedMenuViewModel.clearDrawerSelection.tryEmit(Unit)
        assertNull(binding.sideMenu.selectedMenuId)
    }

    @Test
    fun drawerMenuAndBack() {
        model.drawerEvents.value = true
        activity.sharedMenuViewModel.menuActions.tryEmit(R.id.primary_menu_4)
        // Lets the drawer close after the menu action navigates.
        idle()
        assertEquals(listOf(R.id.primary_menu_4, false), listOf(at, drawer.isDrawerOpen(START)))
        model.drawerEvents.value = true
        idle()
        // The first back must close the reopened drawer, not pop.
        activity.onBackPressedDispatcher.onBackPressed()
        model.closeDrawerOnStudentSwitch.value = true
        idle()
        // With the drawer closed, back must pop to welcome; the next back, at the first entry,
        // must finish.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf(R.id.welcome, false), listOf(at, drawer.isDrawerOpen(START)))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationsSwitch() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // The permission is granted before the binding is first touched, so setup sees it and the
        // switch starts checked.
        assertTrue(binding.sideMenu.notificationsSwitch.isChecked)
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        binding.sideMenu.notificationsSwitch.toggle()
        binding.sideMenu.notificationsSwitch.toggle()
        // With the permission denied, toggling off and on must leave a last request that names
        // only POST_NOTIFICATIONS.
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun badgesAndVersionCheck() {
        model.messagesBadgeCount.value = 5
        model.versionCheck.value = true
        // The count must show as the text "5", and a true versionCheck must show the update
        // dialog.
        assertEquals(listOf("5", true), listOf(binding.sideMenu.messagesCount.text, ShadowAlertDialog.getLatestAlertDialog().isShowing))
        model.unreadCount.value = 3
        controller.pause().stop().destroy()
        activity.badgesNotifier.update(4)
        // After destroy, update(4) must send nothing, so the last broadcast still carries 3.
        assertEquals(3, shadowOf(app).broadcastIntents.last().getIntExtra("badge_count", 0))
    }
}
