package com.branelor.app.main.activity

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED
import androidx.lifecycle.ViewModelProvider
import com.branelor.app.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import routes.Route
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val preferences get() = app.getSharedPreferences("main", 0)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val model get() = activity.mainActivityViewModel
    private val binding get() = activity.requireBinding()
    private val at get() = activity.navController.currentDestination?.id
    private val arguments get() = activity.navController.currentBackStackEntry!!.arguments!!

    private fun set(key: String, value: Any) =
        preferences.edit().apply { if (value is Boolean) putBoolean(key, value) else putString(key, "$value") }.commit()

    /** Runs what is queued, and lets the drawer finish sliding as a drawn frame would. */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        binding.drawerLayout.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(intent: Intent? = null, language: Boolean = true): MainActivity {
        if (language) set("language", "en")
        // The view model factory is kept from the first test's application: start from the current one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    private fun push(type: String, content: String) = Intent().putExtra("content_type", type).putExtra("content", content)

    @Test
    fun startsOnWelcome() {
        start()
        assertEquals(listOf(R.id.welcome, R.id.welcome), listOf(activity.navController.graph.startDestinationId, at))
        assertEquals(R.id.rooms_menu_badge_view, binding.roomsMenuBadgeView.id)
    }

    @Test
    fun signedInPushOpensMessagesWithItsThread() {
        set("selected_account", "a1")
        start(push("messages", """{"classId":"c1","resourceId":"t9","wards":["w1","w2"]}"""))
        assertEquals(R.id.messages, at)
        assertEquals("t9", arguments.getString("chatThreadId"))
        assertEquals("w1", preferences.getString("last_selected_ward", null))
    }

    @Test
    fun signedOutPushOpensLoginThenStreamsAfterSignIn() {
        start(push("streams", """{"classId":"c2","streamId":"s5"}"""))
        assertEquals(R.id.login, at)
        set("selected_account", "a1")
        model.refresh()
        assertEquals(R.id.streams, at)
        assertEquals("s5", arguments.getString("announcementId"))
    }

    @Test
    fun redeliveredOrUnknownPushRoutesNothingAndAMissingOrganizationIdIsZero() {
        set("selected_account", "a1")
        val intent = push("messages", "{}").putExtra("secondary_organization_id", "42")
        start(intent).navigateTo(R.id.streams, null)
        assertEquals("42", preferences.getString("secondary_organization_id", null))
        controller.newIntent(intent)
        controller.newIntent(push("grades", """{"resourceId":"t8"}"""))
        assertEquals(R.id.streams, at)
        assertEquals(0L, model.secondaryOrganizationId)
    }

    @Test
    fun navigationSourcesOpenTheirDestinationsAndNestedOnesGetTheTopLevelOne() {
        start().mainActivityViewModel.router.navigate(Route.CLASSWORK)
        model.canCaptureCameraEvent.tryEmit(true)
        assertEquals(R.id.camera, at)
        assertEquals(R.id.classwork, arguments.getInt("destination"))
        model.canCreatePostEvent.tryEmit(true)
        assertEquals(R.id.create_post, at)
        model.classworkNavigation.tryEmit("c7")
        assertEquals("c7", arguments.getString("classId"))
        binding.drawerLayout.openDrawer(START, false)
        activity.sharedMenuViewModel.menuActions.tryEmit(R.id.primary_menu_4)
        idle()
        assertEquals(R.id.primary_menu_4, at)
        assertFalse(binding.drawerLayout.isDrawerOpen(START))
        binding.communicationChatter.performClick()
        assertEquals(R.id.chatter, at)
        assertEquals(R.id.chatter, Bundle().also { controller.saveInstanceState(it) }.getInt("currentDestination"))
    }

    @Test
    fun leavingABadgeParentHidesTheBadgeAndStartsOverUnlessForLogin() {
        start().navigateTo(R.id.rooms, null)
        model.roomsBadgeVisible.value = true
        model.router.navigate(Route.LOGIN)
        assertEquals(VISIBLE, binding.roomsMenuBadgeView.visibility)
        activity.navigateTo(R.id.chatter, null)
        activity.navigateTo(R.id.streams, null)
        assertEquals(GONE, binding.roomsMenuBadgeView.visibility)
        assertNull(model.navigationCommand.value)
        assertFalse(activity.navController.currentBackStack.value.any { it.destination.id == R.id.chatter })
    }

    @Test
    fun resumeSendsATestAccountToWelcomeAndElseRefreshesButOnLogin() {
        set("is_test_account", true)
        start().navigateTo(R.id.streams, null)
        controller.pause().resume()
        assertEquals(R.id.welcome, at)
        set("selected_account", "a1")
        set("calendar_module_enabled", true)
        activity.navigateTo(R.id.login, null)
        controller.pause().resume()
        assertEquals(GONE, binding.sideMenu.calendarEntry.visibility)
        model.refresh()
        assertEquals(VISIBLE, binding.sideMenu.calendarEntry.visibility)
        set("calendar_module_enabled", false)
        activity.navigateTo(R.id.streams, null)
        controller.pause().resume()
        assertEquals(GONE, binding.sideMenu.calendarEntry.visibility)
    }

    @Test
    fun withoutLanguageTheDrawerLocksOnLanguageAndTheSideMenuFollows() {
        start(language = false)
        assertEquals(R.id.language, at)
        assertEquals(LOCK_MODE_LOCKED_CLOSED, binding.drawerLayout.getDrawerLockMode(START))
        activity.navigateTo(R.id.messages, null)
        assertEquals(R.id.messages, binding.sideMenu.selectedMenuId)
        activity.sharedMenuViewModel.clearDrawerSelection.tryEmit(Unit)
        assertNull(binding.sideMenu.selectedMenuId)
    }

    @Test
    fun drawerEventsAndBackCloseTheDrawerThenBackPopsThenFinishes() {
        start().navigateTo(R.id.streams, null)
        model.drawerEvents.value = true
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.streams, at)
        model.drawerEvents.value = true
        model.closeDrawerOnStudentSwitch.value = true
        idle()
        assertFalse(binding.drawerLayout.isDrawerOpen(START))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.welcome, at)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resultOkClearsContinueNavigation() {
        start().mainActivityViewModel.shouldContinueNavigation.value = true
        shadowOf(activity).callOnActivityResult(0, -1, null)
        assertEquals(false, model.shouldContinueNavigation.value)
    }

    @Test
    fun notificationsSwitchShowsThePermissionAndAsksForIt() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertTrue(start().requireBinding().sideMenu.notificationsSwitch.isChecked)
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        binding.sideMenu.notificationsSwitch.isChecked = false
        binding.sideMenu.notificationsSwitch.isChecked = true
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun badgesAndVersionCheckShowWhatTheModelHolds() {
        start().mainActivityViewModel.messagesBadgeCount.value = 5
        assertEquals("5", binding.sideMenu.messagesCount.text)
        model.versionCheck.value = true
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        model.unreadCount.value = 3
        controller.pause().stop().destroy()
        activity.badgesNotifier.update(4)
        assertEquals(3, shadowOf(app).broadcastIntents.last().getIntExtra("badge_count", 0))
    }
}
