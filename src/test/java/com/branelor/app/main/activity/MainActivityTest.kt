package com.branelor.app.main.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import com.branelor.app.R
import main.MainDestination
import main.MainDestinationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import routes.Route

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val preferences get() = app.getSharedPreferences("main", 0)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val model get() = activity.mainActivityViewModel
    private val at get() = activity.navController.currentDestination?.id
    private val arguments get() = activity.navController.currentBackStackEntry!!.arguments!!
    private val drawer get() = activity.requireBinding().drawerLayout

    private fun set(key: String, value: Any) =
        preferences.edit().apply { if (value is Boolean) putBoolean(key, value) else putString(key, "$value") }.commit()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
        assertEquals(R.id.welcome, activity.navController.graph.startDestinationId)
        assertEquals(R.id.welcome, at)
        val binding = activity.requireBinding()
        assertEquals(R.id.side_menu, binding.sideMenu.id)
        assertEquals(R.id.communication_chatter, binding.communicationChatter.id)
        assertEquals(R.id.rooms_menu_badge_view, binding.roomsMenuBadgeView.id)
    }

    @Test
    fun signedInMessagesPushLandsOnMessagesWithItsThread() {
        set("selected_account", "a1")
        start(push("messages", """{"classId":"c1","resourceId":"t9","wards":["w1","w2"]}"""))
        assertEquals(R.id.messages, at)
        assertEquals("t9", arguments.getString("chatThreadId"))
        assertEquals("w1", preferences.getString("last_selected_ward", null))
        assertFalse(model.pushInProgress.value)
    }

    @Test
    fun signedOutStreamPushOpensLoginThenStreamsAfterSignIn() {
        start(push("streams", """{"classId":"c2","streamId":"s5"}"""))
        assertEquals(R.id.login, at)
        assertEquals("c2", preferences.getString("last_selected_class", null))
        set("selected_account", "a1")
        model.refresh()
        idle()
        assertEquals(R.id.streams, at)
        assertEquals("s5", arguments.getString("announcementId"))
        assertNull(model.router.pendingRoute)
    }

    @Test
    fun redeliveredOrUnknownPushRoutesNothing() {
        set("selected_account", "a1")
        val intent = push("messages", """{"resourceId":"t9"}""")
        start(intent).navigateTo(R.id.streams, null)
        controller.newIntent(intent)
        controller.newIntent(push("grades", """{"resourceId":"t8"}"""))
        idle()
        assertEquals(R.id.streams, at)
    }

    @Test
    fun organizationIdMissingAfterANumericOneComparesAsZero() {
        start(Intent().putExtra("secondary_organization_id", "42"))
        assertEquals("42", preferences.getString("secondary_organization_id", null))
        controller.newIntent(Intent())
        assertEquals(0L, model.secondaryOrganizationId)
    }
}
