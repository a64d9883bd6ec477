/*
 * Collects the models and callbacks that the main activity wires together: destination and push
 * models, an action callback chosen by kind, a destination listener, and flow collectors. Each
 * collector turns an emitted value into navigation or a view update. A push becomes a
 * PushDestination subclass, which PushDestinationHandler stores in preferences, maps to a
 * MainDestination and hands to the router by enum name. Collectors hold the activity and touch its
 * binding and view model, so they must only run after the binding exists.
 */
package main

import android.Manifest
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptionsBuilder
import com.branelor.app.R
import com.branelor.app.main.activity.MainActivity
import com.branelor.app.main.activity.MainActivityViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import routes.Route
import session.ClientState
import kotlin.coroutines.Continuation

/**
 * Names must match Route names, because PushDestinationHandler looks routes up with
 * Route.valueOf(name).
 */
enum class MainDestination(val destinationId: Int) { MESSAGES(R.id.messages), CLASSWORK(R.id.classwork), STREAMS(R.id.streams) }

data class MainDestinationState(val destination: MainDestination)

/**
 * Both default to false, and a false language flag sends the user to language selection through
 * UiConfigurationCollector.
 */
data class MainUiState(val isTestAccount: Boolean = false, val hasLanguageBeenSelected: Boolean = false)

sealed interface DestinationEvent

object StartDestinationEvent : DestinationEvent

object RefreshDestinationEvent : DestinationEvent

/**
 * vararg lets one type list several content_type strings; each lists one here.
 */
enum class PushContentType(vararg val types: String) { MESSAGES("messages"), CLASSWORK("classwork"), STREAMS("streams") }

/**
 * The class id is required and the ward may be null; both are read through classId() and wardId().
 */
sealed class PushDestination(private val classId: String, private val ward: String?) {
    fun classId() = classId
    fun wardId() = ward
}

class MessagePushDestination(classId: String, val resourceId: String, ward: String?) : PushDestination(classId, ward)

class ClassworkPushDestination(classId: String, ward: String?) : PushDestination(classId, ward)

class StreamPushDestination(classId: String, val streamId: String, ward: String?) : PushDestination(classId, ward)

/**
 * One callback class serves several observers: kind picks the action, and value is whatever the
 * observer delivers. Kinds 1 to 4 act only on true.
 */
class MainActivityActions(private val activity: MainActivity, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val drawer = activity.requireBinding().drawerLayout
        val permission = Manifest.permission.POST_NOTIFICATIONS
        when (kind) {
            0 -> drawer.closeDrawers()
            // True opens the drawer from the start edge; anything else, null included, closes it.
            1 -> if (value == true) drawer.openDrawer(GravityCompat.START) else drawer.closeDrawers()
            2 -> activity.requireBinding().roomsMenuBadgeView.visibility = if (value == true) View.VISIBLE else View.GONE
            // The dialog is not cancelable, so back and outside touches leave it showing.
            3 -> if (value == true) AlertDialog.Builder(activity).setMessage(R.string.update_required).setCancelable(false).show()
            // Requests only when the permission is not yet granted, with request code 0.
            4 -> if (value == true && !activity.permissionsManager.isGranted(activity, permission)) {
                activity.requestPermissions(arrayOf(permission), 0)
            }
            // Only Route values navigate, carrying the view model's pendingArguments, which may be
            // null; other values are ignored.
            6 -> if (value is Route) activity.navigateTo(value.destinationId, activity.mainActivityViewModel.pendingArguments)
            // Pops up to and including the current destination, so the new one replaces it; with
            // no current destination, 0 is passed as the id.
            7 -> (value as NavOptionsBuilder).popUpTo(activity.navController.currentDestination?.id ?: 0) { inclusive = true }
            // Reuses the top entry instead of stacking a second copy of the same destination.
            8 -> (value as NavOptionsBuilder).launchSingleTop = true
        }
    }
}

class MainActivityClickListener(kind: Int, private val activity: MainActivity) : View.OnClickListener {
    /**
     * Every click opens chatter with no arguments, whatever view the listener is set on.
     */
    override fun onClick(view: View) = activity.navigateTo(R.id.chatter, null)
}

class DestinationChangedListener(private val activity: MainActivity) : NavController.OnDestinationChangedListener {
    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        val binding = activity.requireBinding()
        // Highlights only ids found in allMenuIds; any other destination clears the highlight to
        // null.
        binding.sideMenu.selectedMenuId = destination.id.takeIf { it in activity.allMenuIds }
        // Login and language lock the drawer closed so it cannot be swiped open; every other
        // destination unlocks it.
        val locked = destination.id == R.id.login || destination.id == R.id.language
        binding.drawerLayout.setDrawerLockMode(if (locked) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED)
    }
}

/** Hands each value to [block]. A completion is the unused coroutine that the callers pass as null. */
open class Collector<T>(private val block: suspend (T) -> Unit) : FlowCollector<T> {
    override suspend fun emit(value: T) = block(value)
}

/**
 * Runs block once and does not use the scope it is invoked with.
 */
open class Job(private val block: suspend () -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = block()
}

/**
 * Stores each state on the activity; while no language is stored, every new state sends the user
 * to language selection again.
 */
class UiConfigurationCollector(activity: MainActivity, completion: Continuation<Unit>?) : Collector<MainUiState>({
    activity.uiState = it
    if (!it.hasLanguageBeenSelected) activity.navigateTo(R.id.language, null)
})

class CameraEventCollector(activity: MainActivity, completion: Continuation<Unit>?) : Collector<Boolean>({
    if (it) activity.navigateTo(R.id.camera, null)
})

class CreatePostEventCollector(activity: MainActivity, completion: Continuation<Unit>?) : Collector<Boolean>({
    if (it) activity.navigateTo(R.id.create_post, null)
})

/**
 * Clears the highlight whatever the current destination is.
 */
class DrawerSelectionCollector(activity: MainActivity, completion: Continuation<Unit>?) : Collector<Unit>({
    activity.requireBinding().sideMenu.selectedMenuId = null
})

class MessagesBadgeCollector(activity: MainActivity, completion: Continuation<Unit>?) : Collector<Int>({
    activity.requireBinding().sideMenu.setMessagesCount(it)
})

/**
 * Forwards the unread count to the launcher badge broadcast.
 */
class UnreadCountCollector(activity: MainActivity, completion: Continuation<Unit>?) : Collector<Int>({
    activity.badgesNotifier.update(it)
})

class CalendarModuleStateCollector(activity: MainActivity, completion: Continuation<Unit>?) : Collector<Boolean>({
    activity.requireBinding().sideMenu.setCalendarVisible(it)
})

/** Once an account is selected, sends the router to the route that waited for it. */
class ClientStateCollector(activity: MainActivity, completion: Continuation<Unit>?) : Collector<ClientState>({
    val router = activity.mainActivityViewModel.router
    val route = router.pendingRoute
    // Needs both an account and a waiting route. E.g. pendingRoute STREAMS with selected_account
    // "a1" navigates to STREAMS and leaves pendingRoute null; with no account, nothing changes.
    // Clearing the route first means it is sent only once.
    if (it.data.isAnyAccountSelected() && route != null) {
        router.pendingRoute = null
        router.navigate(route)
    }
})

class NavigationEventCollector(activity: MainActivity, completion: Continuation<Unit>?) : Job({
    // Collects only while resumed; events sent while paused wait in the unlimited channel and
    // arrive on resume. A start event goes to the current destination, and any other event
    // refreshes the view model.
    activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        activity.mainActivityViewModel.navigationEvents.collect {
            if (it == StartDestinationEvent) MainActivity.navigateToCurrentDestination(activity) else activity.mainActivityViewModel.refresh()
        }
    }
})

class MenuActionsCollector(activity: MainActivity, completion: Continuation<Unit>?) : Job({
    // Navigates to the emitted menu id first, then closes the drawer.
    activity.sharedMenuViewModel.menuActions.collect {
        activity.navigateTo(it, null)
        activity.requireBinding().drawerLayout.closeDrawers()
    }
})

class ClassworkNavCollector(activity: MainActivity, completion: Continuation<Unit>?) : Job({
    activity.mainActivityViewModel.classworkNavigation.collect {
        // Each emitted class id opens classwork with that id stored under "classId".
        activity.navigateTo(R.id.classwork, Bundle().apply { putString("classId", it) })
    }
})

class SecondaryOrganizationLoader(model: MainActivityViewModel, completion: Continuation<Unit>?) : Job({
    // Stores the id as text, e.g. 42L becomes "42", before refresh() so that the reread sees it.
    model.preferences.putString("secondary_organization_id", model.secondaryOrganizationId.toString())
    model.refresh()
})

class IntentExtrasJob(model: MainActivityViewModel, completion: Continuation<Unit>?) : Job({ model.refresh() })

class PushDestinationHandler(model: MainActivityViewModel, destination: PushDestination, completion: Continuation<Unit>?) : Job({
    // A null ward removes last_selected_ward, because putString with null removes the key.
    model.preferences.putString("last_selected_ward", destination.wardId())
    model.preferences.putString("last_selected_class", destination.classId())
    // Thread and announcement ids reach pendingArguments only when that bundle exists; when it is
    // null they are dropped.
    val target = when (destination) {
        is MessagePushDestination -> MainDestination.MESSAGES.also { model.pendingArguments?.putString("chatThreadId", destination.resourceId) }
        is ClassworkPushDestination -> MainDestination.CLASSWORK
        is StreamPushDestination -> MainDestination.STREAMS.also { model.pendingArguments?.putString("announcementId", destination.streamId) }
    }
    model.destinationState.state.value = MainDestinationState(target)
    // Route.valueOf throws if a MainDestination name has no Route with the same name.
    model.router.navigate(Route.valueOf(target.name))
    // Marks the push done only after the router holds the route.
    model.setPushInProgress(false)
})
