/*
 * Exposes one JS call that sets the current activity's splash-screen theme from a short
 * letter-only name, resolving true only on Android 13 or later, with a live activity, a matching
 * style and a successful call. The style lookup helper returns 0 to mean "no usable style".
 */
package app.calnorel.splashtheme

import android.content.Context
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SplashThemeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SplashTheme")

    // Each failure path resolves false instead of rejecting.
    AsyncFunction("setSplashTheme") { styleName: String, promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        promise.resolve(false)
        return@AsyncFunction
      }
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.resolve(false)
        return@AsyncFunction
      }

      val styleId = styleIdFor(activity, styleName)
      // A value of 0 covers both a rejected name and a missing style.
      if (styleId == 0) {
        promise.resolve(false)
        return@AsyncFunction
      }

      try {
        activity.splashScreen.setSplashScreenTheme(styleId)
        promise.resolve(true)
      } catch (_: Throwable) {
        promise.resolve(false)
      }
    }.runOnQueue(Queues.MAIN)
  }

  private fun styleIdFor(context: Context, name: String): Int {
    // Sanitize: only letters are allowed, so the name cannot smuggle path
    // segments or arbitrary resource tokens.
    if (!name.matches(Regex("^[A-Za-z]{1,32}$"))) {
      return 0
    }
    val res = context.resources
    // For "Dark", this tries "Theme.App.SplashScreen.Dark" first, then falls back to
    // "Theme_App_SplashScreen_Dark".
    val dot = res.getIdentifier("Theme.App.SplashScreen.$name", "style", context.packageName)
    if (dot != 0) {
      return dot
    }
    return res.getIdentifier("Theme_App_SplashScreen_$name", "style", context.packageName)
  }
}
