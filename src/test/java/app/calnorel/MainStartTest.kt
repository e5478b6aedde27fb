/*
 * Starts the app under Robolectric and checks that its React host runs at the stable
 * new-architecture release level and holds the five module names in the listed order. It also
 * checks that the main activity becomes the host's current activity for component "main", and that
 * startup and configuration changes reach the Expo log tags. The two back-press tests both use
 * withMainActivity and differ only in SDK_INT: when it is forced to 30 the activity stays
 * unfinished, and when it is left as configured the activity finishes.
 */
package app.calnorel

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainStartTest {
  @Test
  fun startsTheAppWithItsFiveModules() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    val host = app.reactHost
    val modules = host.modules.map { it.definition().name }
    withMainActivity { activity ->
      assertEquals("main", host.componentName)
      assertEquals(activity, host.reactContext.currentActivity)
      println("started ${activity.javaClass.name}; modules: $modules")
    }
    assertEquals(
      listOf("ChatNotifications", "ComposerInput", "CalnorelMediaStorage", "SplashTheme", "WhatsAppOtp"),
      modules,
    )
    assertTrue(ShadowLog.getLogsForTag("ExpoSplashScreen").isNotEmpty())
    // Passing a copy of the current configuration fires the change callback without altering any
    // setting, and the test checks only that the Expo tag logs a line starting with "configuration
    // changed".
    app.onConfigurationChanged(Configuration(app.resources.configuration))
    assertTrue(ShadowLog.getLogsForTag("Expo").any { it.msg.startsWith("configuration changed") })
  }

  @Test
  fun backOnApi30MovesTheTaskBack() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    withMainActivity { activity ->
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
    }
  }

  @Test
  fun backOnApi31Finishes() {
    withMainActivity { activity ->
      activity.onBackPressed()
      assertTrue(activity.isFinishing)
    }
  }
}
