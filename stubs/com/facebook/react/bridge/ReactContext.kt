/* Stand-ins for React Native's React context and UI thread helper. */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper

class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
}

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}
