/*
 * Holds main-screen state for the activity: values read from the private "main" shared
 * preferences, the router, and the LiveData, shared flows and channel that the activity observes.
 * refresh() rereads the selected account, UI flags and calendar setting from preferences, so
 * callers write preferences first and refresh afterwards. Navigation events queue in an unlimited
 * channel, so each one is delivered once, even if it was sent while nothing was collecting.
 */
package com.branelor.app.main.activity

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import main.DestinationEvent
import main.MainDestination
import main.MainDestinationState
import main.MainUiState
import routes.Router
import session.AccountSelection
import session.ClientState

class MainActivityViewModel(application: Application) : AndroidViewModel(application) {
    val preferences = Preferences(application)
    val router = Router()
    /**
     * Starts from the stored selected_account; collectors read it as a Flow and writers set
     * state.value.
     */
    val client = StateHolder(loadClient())
    val destinationState = StateHolder<MainDestinationState?>(null)
    val calendarRepository = CalendarRepository(preferences)
    val shouldContinueNavigation = MutableLiveData<Boolean>()
    val selectedDestination = MutableLiveData<MainDestination>()
    val navigationCommand = router.navigationCommand
    val closeDrawerOnStudentSwitch = MutableLiveData<Boolean>()
    val drawerEvents = MutableLiveData<Boolean>()
    val roomsBadgeVisible = MutableLiveData<Boolean>()
    val versionCheck = MutableLiveData<Boolean>()
    /**
     * A buffer of one lets tryEmit hand a value to a busy collector without suspending; with no
     * collector and no replay, the value is dropped.
     */
    val canCaptureCameraEvent = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    val canCreatePostEvent = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    val classworkNavigation = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val messagesBadgeCount = MutableStateFlow(0)
    val unreadCount = MutableStateFlow(0)
    private val navigationEventChannel = Channel<DestinationEvent>(Channel.UNLIMITED)
    val navigationEvents = navigationEventChannel.receiveAsFlow()
    val pushInProgress = MutableStateFlow(false)
    var pendingArguments: Bundle? = null
    var secondaryOrganizationId = 0L
    var lastPushContent = ""
    var lastPushContentType = ""
    var hasNotificationsPermission = false
    private val uiState = MutableStateFlow(loadUiState())

    fun uiConfiguration(): StateFlow<MainUiState> = uiState

    /**
     * With unlimited capacity, trySend queues the event without suspending.
     */
    fun setNavigationEvent(event: DestinationEvent) = navigationEventChannel.trySend(event)

    fun setPushInProgress(inProgress: Boolean) {
        pushInProgress.value = inProgress
    }

    fun refresh() {
        // ClientState equality compares AccountSelection by identity, so every refresh emits a new
        // value even when the account id is unchanged.
        client.state.value = loadClient()
        uiState.value = loadUiState()
        calendarRepository.refresh()
    }

    /**
     * A null selected_account means no account is selected.
     */
    private fun loadClient() = ClientState(AccountSelection(preferences.getString("selected_account")))

    /**
     * The test-account flag defaults to false; a language counts as chosen whenever any language
     * string is stored.
     */
    private fun loadUiState() =
        MainUiState(preferences.getBoolean("is_test_account"), preferences.getString("language") != null)
}

/**
 * Delegates collection to state, so a collector gets the current value first and then each new one
 * that differs from it.
 */
class StateHolder<T>(initial: T, val state: MutableStateFlow<T> = MutableStateFlow(initial)) : Flow<T> by state

class Preferences(context: Context) {
    private val preferences = context.getSharedPreferences("main", Context.MODE_PRIVATE)

    /**
     * apply() updates memory at once and disk later, so an immediate getString sees the value; a
     * null value removes the key.
     */
    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun getString(key: String) = preferences.getString(key, null)

    fun getBoolean(key: String) = preferences.getBoolean(key, false)
}

/**
 * Mirrors calendar_module_enabled into a StateFlow; the init read seeds it, and refresh() must be
 * called after the preference changes.
 */
class CalendarRepository(private val preferences: Preferences) {
    private val moduleState = MutableStateFlow(false)

    init {
        refresh()
    }

    fun observeModuleState(): StateFlow<Boolean> = moduleState

    fun refresh() {
        moduleState.value = preferences.getBoolean("calendar_module_enabled")
    }
}

class PushNotificationMapper {
    class Content(val classId: String?, val resourceId: String?, val streamId: String?, val wards: List<String>?)
}
