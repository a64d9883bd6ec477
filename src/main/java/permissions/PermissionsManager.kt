/*
 * Reports whether the context currently holds a runtime permission, using the platform's
 * self-check.
 */
package permissions

import android.content.Context
import android.content.pm.PackageManager

class PermissionsManager {
    fun isGranted(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
