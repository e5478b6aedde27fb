/*
 * Stand-in for Expo's permissions interface and manager. No dialog can be shown here, so the
 * manager answers from the permissions' current grant state.
 */
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.kotlin.Promise

interface Permissions {
  fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String)

  companion object {
    @JvmStatic
    fun askForPermissionsWithPermissionsManager(
      permissionsManager: Permissions?,
      promise: Promise,
      vararg permissions: String,
    ) {
      if (permissionsManager == null) {
        promise.reject("E_NO_PERMISSIONS", "Permissions module is null", null)
        return
      }
      permissionsManager.askForPermissions({ result ->
        val granted = result.values.all { it }
        promise.resolve(mapOf("status" to if (granted) "granted" else "denied", "granted" to granted))
      }, *permissions)
    }
  }
}

class GrantStatePermissions(private val context: Context) : Permissions {
  override fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String) {
    // Reads only the current grant state and never prompts, unlike Expo's manager, which requests
    // permissions not yet granted.
    listener(permissions.associateWith { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
  }
}
