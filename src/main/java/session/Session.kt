package session

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class AccountSelection(private val accountId: String?) {
    fun isAnyAccountSelected() = accountId != null
}

data class ClientState(val data: AccountSelection)

/** A value that can be read now through [state] and collected as a flow. */
class StateHolder<T>(initial: T, val state: MutableStateFlow<T> = MutableStateFlow(initial)) : Flow<T> by state

class Preferences(context: Context) {
    private val preferences = context.getSharedPreferences("main", Context.MODE_PRIVATE)

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun getString(key: String) = preferences.getString(key, null)

    fun getBoolean(key: String) = preferences.getBoolean(key, false)
}
