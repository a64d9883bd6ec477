/*
 * Hosts the app's main screen: it sets up the navigation graph, subscribes the activity to the
 * view models' flows and LiveData, and routes push-notification intent extras to a screen.
 * MainActivityViewModel holds the shared state (pending arguments, last push content, router,
 * selected destination), and the helper collectors and MainActivityActions act on this activity.
 * The activity itself tracks only the last top-level destination, and keeps it across recreation
 * through the saved-instance bundle. Because bindUi sets navController, navigateTo and onResume
 * depend on bindUi having run first.
 */
package com.branelor.app.main.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import badges.BadgesNotifier
import com.branelor.app.R
import com.branelor.core.ui.SharedMenuViewModel
import com.google.gson.Gson
import databinding.ActivityMainBinding
import databinding.ActivityMainBindingImpl
import flowutils.FlowCollectors
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import main.CalendarModuleStateCollector
import main.CameraEventCollector
import main.ClassworkNavCollector
import main.ClassworkPushDestination
import main.ClientStateCollector
import main.CreatePostEventCollector
import main.DestinationChangedListener
import main.DrawerSelectionCollector
import main.IntentExtrasJob
import main.MainBackPressedCallback
import main.MainActivityActions
import main.MainActivityClickListener
import main.MainDestination
import main.MainUiState
import main.MenuActionsCollector
import main.MessagePushDestination
import main.MessagesBadgeCollector
import main.NavigationEventCollector
import main.PushContentType
import main.PushDestinationHandler
import main.RefreshDestinationEvent
import main.SecondaryOrganizationLoader
import main.StartDestinationEvent
import main.StreamPushDestination
import main.UiConfigurationCollector
import main.UnreadCountCollector
import observers.LambdaObserver
import permissions.PermissionsManager
import push.PushHandler
import routes.Route

class MainActivity : Hilt_MainActivity<ActivityMainBinding>() {
    /**
     * Set once in bindUi from the NavHostFragment. onResume and navigateTo read it, so neither may
     * run before bindUi.
     */
    lateinit var navController: NavController
    /**
     * Last non-nested destination passed to navigateTo. Nested destinations get it as their
     * "destination" argument. It is saved in onSaveInstanceState and restored in onCreate.
     */
    private var currentDestination: Int? = null
    private var hasPendingNavigation = false

    lateinit var uiState: MainUiState
    lateinit var badgesNotifier: BadgesNotifier
    lateinit var pushHandler: PushHandler
    /**
     * A successful result clears shouldContinueNavigation, just as onActivityResult does for
     * results that come through the older callback.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (it.resultCode == RESULT_OK) {
            mainActivityViewModel.shouldContinueNavigation.value = false
        }
    }
    lateinit var permissionsManager: PermissionsManager

    private val primaryMenuIds = listOf(
        R.id.streams,
        R.id.classwork,
        R.id.messages,
        R.id.primary_menu_4,
        R.id.primary_menu_5,
        R.id.primary_menu_6,
        R.id.primary_menu_7,
        R.id.primary_menu_8,
        R.id.primary_menu_9,
        R.id.primary_menu_10,
        R.id.primary_menu_11,
        R.id.primary_menu_12,
        R.id.primary_menu_13,
    )

    private val secondaryMenuIds = listOf(
        R.id.rooms,
        R.id.secondary_menu_2,
        R.id.secondary_menu_3,
        R.id.secondary_menu_4,
        R.id.secondary_menu_5,
        R.id.secondary_menu_6,
        R.id.secondary_menu_7,
        R.id.secondary_menu_8,
    )

    /**
     * Primary ids come first (13 entries), then secondary ids (8 entries), giving 21 ids in that
     * fixed order.
     */
    val allMenuIds = ArrayList<Int>().apply {
        addAll(primaryMenuIds)
        addAll(secondaryMenuIds)
    }

    /**
     * Both view models come from this activity's viewModelStore, so they are created on first
     * access and outlive configuration changes.
     */
    val sharedMenuViewModel by ViewModelLazy(
        SharedMenuViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        { defaultViewModelCreationExtras },
    )

    val mainActivityViewModel by ViewModelLazy(
        MainActivityViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        { defaultViewModelCreationExtras },
    )

    private val onBackPressedCallback = MainBackPressedCallback(this, 3)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            mainActivityViewModel.shouldContinueNavigation.value = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The callback is tied to this activity's lifecycle and is registered before
        // super.onCreate runs.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        // With no saved state this stays null. After recreation it holds whatever
        // onSaveInstanceState wrote, including 0 for a former null.
        currentDestination = savedInstanceState?.getInt("currentDestination")
        super.onCreate(savedInstanceState)
        // permissionsManager is read only after super.onCreate, which is where a Hilt activity
        // gets its injected fields.
        mainActivityViewModel.hasNotificationsPermission =
            permissionsManager.isGranted(this, Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onDestroy() {
        // The notifier is released before the superclass tears the activity down.
        badgesNotifier.release()
        super.onDestroy()
    }

    override fun onResume() {
        // A test account that has chosen a language but has no selected account restarts from the
        // start destination. Any other case refreshes the current destination, unless the user is
        // on the login or language screen. Example: with no test account and the graph on the
        // login screen, no event is sent.
        if (mainActivityViewModel.uiConfiguration().value.isTestAccount &&
            mainActivityViewModel.uiConfiguration().value.hasLanguageBeenSelected &&
            !mainActivityViewModel.client.state.value.data.isAnyAccountSelected()
        ) {
            mainActivityViewModel.setNavigationEvent(StartDestinationEvent)
        } else if (
            navController.currentDestination?.id !=
            R.id.login &&
            navController.currentDestination?.id !=
            R.id.language
        ) {
            mainActivityViewModel.setNavigationEvent(RefreshDestinationEvent)
        }
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null destination is written as 0, so after recreation the field is 0 rather than null.
        outState.putInt("currentDestination", currentDestination ?: 0)
        super.onSaveInstanceState(outState)
    }

    override fun handleIntentExtras() {
        val model = mainActivityViewModel
        // A missing extra becomes an empty string, and an id that is absent or not numeric is
        // treated as 0L below.
        val secondaryOrganizationId = intent.getStringExtra("secondary_organization_id") ?: ""
        val pushContent = intent.getStringExtra("content") ?: ""
        val pushTypeRaw = intent.getStringExtra("content_type") ?: ""

        // A bundle is created here when missing, so the putString calls further down have
        // somewhere to write.
        if (model.pendingArguments == null) {
            model.pendingArguments = Bundle()
        }
        // The organization is reloaded only when the id changes. Example: a stored 0 and an extra
        // of "42" clear the push flag, store 42 and launch the loader; receiving "42" again skips
        // all of this.
        if (model.secondaryOrganizationId != (secondaryOrganizationId.toLongOrNull() ?: 0L)) {
            model.setPushInProgress(false)
            model.secondaryOrganizationId = secondaryOrganizationId.toLongOrNull() ?: 0L
            model.viewModelScope.launch(block = SecondaryOrganizationLoader(model, null))
        }
        // Content is handled when the content or its type differs from the last handled values,
        // so a redelivered intent is not routed twice.
        if (model.lastPushContent != pushContent || model.lastPushContentType != pushTypeRaw) {
            model.lastPushContent = pushContent
            model.lastPushContentType = pushTypeRaw
            val content = Gson().fromJson(pushContent, PushNotificationMapper.Content::class.java)

            // Find the content type whose raw type names contain the received one
            var pushType: PushContentType? = null
            // Takes the first enum constant, in declaration order, whose raw type names include
            // the received type. When nothing matches, pushType stays null and no destination is
            // routed.
            for (type in PushContentType.values()) {
                if (type.types.contains(pushTypeRaw)) {
                    pushType = type
                    break
                }
            }

            // Missing ids fall back to empty strings. Of the wards, only the first is taken.
            val destination = when (pushType) {
                null -> null
                PushContentType.MESSAGES -> MessagePushDestination(
                    content.classId ?: "",
                    content.resourceId ?: "",
                    content.wards?.firstOrNull(),
                )

                PushContentType.CLASSWORK -> ClassworkPushDestination(
                    content.classId ?: "",
                    content.wards?.firstOrNull(),
                )

                PushContentType.STREAMS -> StreamPushDestination(
                    content.classId ?: "",
                    content.streamId ?: "",
                    content.wards?.firstOrNull(),
                )
            }

            // With a selected account, the handler opens the destination straight away. Without
            // one, the ward and class are saved, the pending route and arguments are recorded, and
            // the app goes to login.
            if (destination != null) {
                model.setPushInProgress(true)
                if (model.client.state.value.data.isAnyAccountSelected()) {
                    model.viewModelScope.launch(block = PushDestinationHandler(model, destination, null))
                } else {
                    model.preferences.putString("last_selected_ward", destination.wardId())
                    model.preferences.putString("last_selected_class", destination.classId())
                    val selectedDestination = model.selectedDestination
                    val router = model.router
                    // Each destination kind sets its own pending route and selected tab. Messages
                    // add "chatThreadId", streams add "announcementId", and classwork adds no
                    // argument.
                    if (destination is MessagePushDestination) {
                        model.pendingArguments?.putString("chatThreadId", destination.resourceId)
                        router.pendingRoute = Route.MESSAGES
                        selectedDestination.value = MainDestination.MESSAGES
                    } else if (destination is ClassworkPushDestination) {
                        router.pendingRoute = Route.CLASSWORK
                        selectedDestination.value = MainDestination.CLASSWORK
                    } else if (destination is StreamPushDestination) {
                        model.pendingArguments?.putString("announcementId", destination.streamId)
                        router.pendingRoute = Route.STREAMS
                        selectedDestination.value = MainDestination.STREAMS
                    }
                    // The pending route and selected destination are set before this call, so both
                    // are already in place when the login route is navigated.
                    router.navigate(Route.LOGIN)
                }
            }
        }
        // This job is launched on every call, whether or not the push content changed.
        model.viewModelScope.launch(block = IntentExtrasJob(model, null))
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    override fun bindUi() {
        window.setBackgroundDrawable(null)
        // The guard makes sure the graph is inflated and set only once per activity instance, even
        // if bindUi runs again.
        if (!this::navController.isInitialized) {
            val fragment = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
            navController = fragment.navController
            navController.setGraph(navController.navInflater.inflate(R.xml.main_graph), null)
        }

        requireBinding().sideMenu.setSwitchChangedListener(MainActivityActions(this, 4))
        FlowCollectors.collectWithLifecycle(
            mainActivityViewModel.uiConfiguration(),
            this,
            null,
            UiConfigurationCollector(this, null),
            6,
        )
        mainActivityViewModel.navigationCommand.observe(this, LambdaObserver(2, MainActivityActions(this, 6)))
        lifecycleScope.launch(block = NavigationEventCollector(this, null))
        lifecycleScope.launch(block = MenuActionsCollector(this, null))

        // Register the listener and report the current back stack entry to it right away
        navController.addOnDestinationChangedListener(DestinationChangedListener(this))

        FlowCollectors.collectWithLifecycle(
            mainActivityViewModel.canCaptureCameraEvent,
            this,
            null,
            CameraEventCollector(this, null),
            6,
        )
        FlowCollectors.collectWithLifecycle(
            mainActivityViewModel.canCreatePostEvent,
            this,
            null,
            CreatePostEventCollector(this, null),
            6,
        )
        FlowCollectors.collectWithLifecycle(
            sharedMenuViewModel.clearDrawerSelection,
            this,
            null,
            DrawerSelectionCollector(this, null),
            6,
        )
        mainActivityViewModel.closeDrawerOnStudentSwitch.observe(this, LambdaObserver(2, MainActivityActions(this, 0)))
        mainActivityViewModel.drawerEvents.observe(this, LambdaObserver(2, MainActivityActions(this, 1)))
        lifecycleScope.launch(block = ClassworkNavCollector(this, null))
        FlowCollectors.collectWithLifecycle(
            mainActivityViewModel.messagesBadgeCount,
            this,
            null,
            MessagesBadgeCollector(this, null),
            6,
        )
        FlowCollectors.collectWithLifecycle(
            mainActivityViewModel.unreadCount,
            this,
            null,
            UnreadCountCollector(this, null),
            6,
        )
        mainActivityViewModel.roomsBadgeVisible.observe(this, LambdaObserver(2, MainActivityActions(this, 2)))

        requireBinding().communicationChatter.setOnClickListener(MainActivityClickListener(0, this))

        // The client flow is the only one here collected with an explicit Lifecycle.State.CREATED;
        // the others pass null.
        FlowCollectors.collectWithLifecycle(
            mainActivityViewModel.client,
            this,
            Lifecycle.State.CREATED,
            ClientStateCollector(this, null),
            4,
        )
        mainActivityViewModel.versionCheck.observe(this, LambdaObserver(2, MainActivityActions(this, 3)))

        // shareIn with WhileSubscribed starts the upstream flow only while a collector is active,
        // and a replay of 0 means new collectors get no earlier value.
        FlowCollectors.collectWithLifecycle(
            mainActivityViewModel.calendarRepository.observeModuleState()
                .shareIn(lifecycleScope, SharingStarted.WhileSubscribed(), 0),
            this,
            null,
            CalendarModuleStateCollector(this, null),
            6,
        )
    }

    override fun bindDataBinding() {
        // The cast requires the binding to be the generated implementation class; any other
        // binding type throws.
        val bindingImpl = requireBinding() as ActivityMainBindingImpl
        bindingImpl.mViewModel = mainActivityViewModel
        // Mark the view model as dirty, notify its change and request a rebind
        synchronized(bindingImpl) {
            bindingImpl.mDirtyFlags = bindingImpl.mDirtyFlags or 1L
        }
        bindingImpl.notifyPropertyChanged(38)
        bindingImpl.requestRebind()
    }

    /**
     * Nested destinations are opened on top of the current screen, carrying currentDestination as
     * an argument and leaving that field unchanged. Any other destination replaces
     * currentDestination and uses one of two option sets, chosen by whether the graph is currently
     * on rooms or chatter.
     */
    fun navigateTo(
        destinationId: Int,
        args: Bundle?,
    ) {
        // When there is no current destination this is 0, which is never in badgeMenuIds.
        val currentParentDestinationId = navController.currentDestination?.id ?: 0
        if (destinationId in nestedDestinationIds) {
            navController.navigate(
                destinationId,
                Bundle().apply { putInt("destination", currentDestination ?: return@apply) },
                null,
                null,
            )
        } else {
            currentDestination = destinationId
            // Leaving rooms or chatter for anything other than login hides the rooms badge and
            // sends a start-destination event before navigating.
            if (currentParentDestinationId in badgeMenuIds) {
                if (destinationId !=
                    R.id.login
                ) {
                    requireBinding().roomsMenuBadgeView.visibility = View.GONE
                    mainActivityViewModel.setNavigationEvent(StartDestinationEvent)
                }
                navController.navigate(
                    destinationId,
                    args,
                    navOptions(MainActivityActions(this, 7)),
                    null,
                )
            } else {
                currentDestination = destinationId
                navController.navigate(
                    destinationId,
                    args,
                    navOptions(MainActivityActions(this, 8)),
                    null,
                )
            }
        }
        // Cleared after every navigation, whichever branch ran.
        mainActivityViewModel.shouldContinueNavigation.value = false
    }

    /**
     * Property initializers run during construction, so this list is ready before navigateTo can
     * be called even though it is declared below it.
     */
    private val nestedDestinationIds =
        listOf(
            R.id.create_post,
            R.id.camera,
            R.id.classwork_details,
            R.id.nested_4,
        )
    private val badgeMenuIds = listOf(R.id.rooms, R.id.chatter)

    companion object {
        const val INITIAL_INDEX = 0

        @JvmStatic
        fun navigateToCurrentDestination(mainActivity: MainActivity) {
            if (mainActivity.mainActivityViewModel.destinationState.state.value == null &&
                !mainActivity.mainActivityViewModel.client.state.value.data.isAnyAccountSelected()
            ) {
                mainActivity.mainActivityViewModel.router.navigate(null)
            }
            val destination = mainActivity.mainActivityViewModel.destinationState.state.value
            val destinationId = destination?.destination?.destinationId ?: R.id.welcome
            mainActivity.navigateTo(
                destinationId,
                Bundle(),
            )
        }
    }
}
