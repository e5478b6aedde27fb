/*
 * Stand-in for Expo's AppContext: what a module reaches through its host, the React context,
 * the current activity, the permissions manager and views by their React tag.
 */
package expo.modules.kotlin

import android.app.Activity
import android.view.View
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.GrantStatePermissions

class AppContext(val host: ReactHost) {
  val reactContext: ReactContext? get() = host.reactContext
  val currentActivity: Activity? get() = host.reactContext.currentActivity
  val permissions: Permissions? get() = GrantStatePermissions(host.reactContext)

  /** React Native gives each view its React tag as id. */
  fun <T : View> findView(viewTag: Int): T? = currentActivity?.findViewById(viewTag)
}
