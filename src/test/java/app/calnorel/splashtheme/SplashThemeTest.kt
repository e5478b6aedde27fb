/*
 * Checks the SplashTheme call setSplashTheme, which answers true only when a known theme name can
 * be applied to the running activity's splash screen. The known case maps ProtonDark to its style
 * and confirms that this style's window background is the matching logo. The rules test shows
 * false with no activity, for unknown or dotted names, and once SDK_INT is forced to 32.
 */
package app.calnorel.splashtheme

import android.os.Build
import app.calnorel.R
import app.calnorel.js
import app.calnorel.withMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboSplashScreen
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SplashThemeTest {
  private fun setSplashTheme(name: String) = js("SplashTheme", "setSplashTheme", name)

  @Test
  fun knownThemeIsHandedToTheSplashScreen() = withMainActivity { activity ->
    assertEquals(true, setSplashTheme("ProtonDark"))
    assertEquals(R.style.Theme_App_SplashScreen_ProtonDark, (activity.splashScreen as RoboSplashScreen).splashScreenTheme)
    val shown = activity.obtainStyledAttributes(R.style.Theme_App_SplashScreen_ProtonDark, intArrayOf(android.R.attr.windowBackground))
    assertEquals(R.drawable.splash_logo_proton_dark, shown.getResourceId(0, 0))
    shown.recycle()
  }

  @Test
  fun splashThemeRules() {
    // No activity is running yet, so even a plain name answers false.
    assertEquals(false, setSplashTheme("Clay"))
    withMainActivity { activity ->
      assertEquals(false, setSplashTheme("Ocean"))
      assertEquals(false, setSplashTheme("Clay.Dark"))
      // The failed calls leave the splash screen theme unset at 0.
      assertEquals(0, (activity.splashScreen as RoboSplashScreen).splashScreenTheme)
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
      assertEquals(false, setSplashTheme("Clay"))
    }
  }
}
