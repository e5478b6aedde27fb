/*
 * Stand-in for React Native's ReactActivityDelegate: it starts the app's reactHost for its
 * component and tells the host which activity is current.
 */
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
  private val reactHost: ReactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { reactHost.start(it) }
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  /** The JS side has no back handler here, so the press goes back to the activity. */
  open fun onBackPressed() = activity.invokeDefaultOnBackPressed()
}
