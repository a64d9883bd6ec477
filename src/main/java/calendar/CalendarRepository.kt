package calendar

import kotlinx.coroutines.flow.MutableStateFlow
import session.Preferences

/** Whether the school has the calendar module, as last read from preferences. */
class CalendarRepository(private val preferences: Preferences) {
    private val moduleState = MutableStateFlow(false)

    fun observeModuleState() = moduleState.also { refresh() }

    fun refresh() {
        moduleState.value = preferences.getBoolean("calendar_module_enabled")
    }
}
