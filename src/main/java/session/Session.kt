/*
 * An account counts as selected whenever its stored id is non-null.
 */
package session

class AccountSelection(private val accountId: String?) {
    fun isAnyAccountSelected() = accountId != null
}

data class ClientState(val data: AccountSelection)
