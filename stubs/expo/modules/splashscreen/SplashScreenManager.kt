/* Stand-in for Expo's splash screen manager: it notes the activity it is registered on. */
package expo.modules.splashscreen

import android.app.Activity
import android.util.Log

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    Log.i("ExpoSplashScreen", "registered on ${activity.javaClass.name}")
  }
}
