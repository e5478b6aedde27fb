package app.calnorel

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import org.robolectric.RuntimeEnvironment
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainStartTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  private fun launch(): MainActivity {
    val launcher = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
    return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
  }

  @Test
  fun startsTheAppWithItsFiveModules() {
    ShadowLog.stream = System.out
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    val activity = launch()
    val host = app.reactHost
    assertEquals("main", host.componentName)
    assertEquals(activity, host.reactContext.currentActivity)
    val modules = host.modules.map { it.definition().name }
    println("started ${activity.javaClass.name}; modules: $modules")
    assertEquals(
      listOf("ChatNotifications", "ComposerInput", "CalnorelMediaStorage", "SplashTheme", "WhatsAppOtp"),
      modules,
    )
    assertTrue(ShadowLog.getLogsForTag("ExpoSplashScreen").isNotEmpty())
    app.onConfigurationChanged(Configuration(app.resources.configuration))
    assertTrue(ShadowLog.getLogsForTag("Expo").any { it.msg.startsWith("configuration changed") })
  }

  @Test
  fun backOnApi30MovesTheTaskBack() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val activity = launch()
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
  }

  @Test
  fun backOnApi31Finishes() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
