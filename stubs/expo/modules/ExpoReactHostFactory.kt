/*
 * Stand-ins for Expo's host glue: the React host factory, the package that carries the
 * autolinked module classes, the application lifecycle dispatcher and the activity delegate
 * wrapper. Expo's own listeners are not part of this app, so the dispatcher only logs.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}

class ExpoModulesPackage(private val moduleClasses: List<Class<out Module>>) : ReactPackage {
  override fun createModules(): List<Module> = moduleClasses.map { it.getDeclaredConstructor().newInstance() }
}

object ApplicationLifecycleDispatcher {
  private const val TAG = "Expo"

  fun onApplicationCreate(application: Application) {
    Log.i(TAG, "application created: ${application.javaClass.name}")
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    Log.i(TAG, "configuration changed: orientation ${newConfig.orientation}")
  }
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onDestroy() = delegate.onDestroy()
  override fun onBackPressed() = delegate.onBackPressed()
}
