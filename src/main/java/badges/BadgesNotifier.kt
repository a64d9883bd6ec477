/*
 * Broadcasts a launcher badge count tagged with the held context's package and class name; after
 * release(), update() does nothing.
 */
package badges

import android.content.Context
import android.content.Intent

class BadgesNotifier(private var context: Context?) {
    fun update(count: Int) {
        val context = context ?: return
        context.sendBroadcast(
            Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count)
                .putExtra("badge_count_package_name", context.packageName)
                .putExtra("badge_count_class_name", context.javaClass.name),
        )
    }

    fun release() {
        context = null
    }
}
