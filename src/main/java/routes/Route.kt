/*
 * Maps routes to nav destination ids and provides a router that publishes the chosen route through
 * LiveData; null means no route.
 */
package routes

import androidx.lifecycle.MutableLiveData
import com.branelor.app.R

enum class Route(val destinationId: Int) {
    LOGIN(R.id.login),
    MESSAGES(R.id.messages),
    CLASSWORK(R.id.classwork),
    STREAMS(R.id.streams),
}

class Router {
    /** Where to go once an account is selected. */
    var pendingRoute: Route? = null
    val navigationCommand = MutableLiveData<Route?>()

    fun navigate(route: Route?) {
        // LiveData's setValue must run on the main thread.
        navigationCommand.value = route
    }
}
