/* Stand-ins for React Native's application interface, package interface and loader. */
package com.facebook.react

import android.content.Context
import android.util.Log
import expo.modules.kotlin.modules.Module

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createModules(): List<Module>
}

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {
    Log.i("ReactNative", "loaded for ${context.packageName}")
  }
}
