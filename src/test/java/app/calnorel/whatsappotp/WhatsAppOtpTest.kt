/*
 * Tests WhatsAppOtp's handshake and code delivery. startHandshake stores a request id and
 * broadcasts OTP_REQUESTED, carrying that id and the app's identity PendingIntent, to each
 * installed WhatsApp package; with none installed it answers false. codeFromWhatsApp simulates the
 * reply by launching WhatsAppOtpCodeActivity, which in every call here finishes at once and starts
 * MainActivity. A code reaches onCode only when creator, request id and format pass. With the host
 * destroyed, the code is kept for a single takePendingCode.
 */
package app.calnorel.whatsappotp

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import app.calnorel.MainActivity
import app.calnorel.app
import app.calnorel.js
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhatsAppOtpTest {
  private val codes = mutableListOf<Any?>()

  private fun installWhatsApp(name: String = "com.whatsapp") =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })

  private fun startHandshake(): Boolean {
    // Each call adds a listener that records the code field of every onCode event.
    app.reactHost.addListener("WhatsAppOtp", "onCode") { codes += it["code"] }
    return js("WhatsAppOtp", "startHandshake") as Boolean
  }

  /** WhatsApp hands the code back: its identity PendingIntent, the request id and the code. */
  private fun codeFromWhatsApp(code: String, creator: String = "com.whatsapp", requestId: String? = WhatsAppOtpStore.requestId(app)) {
    val identity = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
    // The shadow sets who created the identity intent; the module checks this creator.
    shadowOf(identity).setCreatorPackage(creator)
    val intent = Intent("com.whatsapp.otp.OTP_RETRIEVED").setPackage(app.packageName)
      .putExtra("_ci_", identity).putExtra("request_id", requestId).putExtra("code", code)
    // The manifest must route this action to WhatsAppOtpCodeActivity.
    assertEquals(WhatsAppOtpCodeActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    val activity = Robolectric.buildActivity(WhatsAppOtpCodeActivity::class.java, intent).create().get()
    assertTrue(activity.isFinishing)
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
  }

  @Test
  fun handshakeAsksEachInstalledWhatsApp() {
    installWhatsApp()
    installWhatsApp("com.whatsapp.w4b")
    assertTrue(startHandshake())
    val requestId = WhatsAppOtpStore.requestId(app)!!
    val sent = shadowOf(app).broadcastIntents
    assertEquals(listOf("com.whatsapp", "com.whatsapp.w4b"), sent.map { it.`package` })
    for (intent in sent) {
      assertEquals("com.whatsapp.otp.OTP_REQUESTED", intent.action)
      assertEquals(requestId, intent.getStringExtra("request_id"))
      assertEquals(app.packageName, intent.getParcelableExtra("_ci_", PendingIntent::class.java)!!.creatorPackage)
    }
  }

  @Test
  fun handshakeWithoutWhatsAppAnswersFalse() {
    assertEquals(false, startHandshake())
    assertTrue(shadowOf(app).broadcastIntents.isEmpty())
  }

  @Test
  fun codeFromWhatsAppReachesTheJsSide() {
    installWhatsApp()
    startHandshake()
    codeFromWhatsApp("123456")
    assertEquals(listOf<Any?>("123456"), codes)
  }

  @Test
  fun codeRules() {
    installWhatsApp()
    startHandshake()
    // A code whose identity was created by this app itself, not by WhatsApp, is dropped.
    codeFromWhatsApp("1111", creator = app.packageName)
    codeFromWhatsApp("2222", requestId = "another-request")
    // Codes that are too short, contain a space or are too long are all rejected.
    for (bad in listOf("123", "12 34", "1234567890123456")) codeFromWhatsApp(bad)
    assertTrue(codes.isEmpty())
    // Rejected codes are not stored either, so nothing is pending.
    assertNull(js("WhatsAppOtp", "takePendingCode"))
    // With the module gone the code waits, and is handed once.
    app.reactHost.destroy()
    codeFromWhatsApp("654321")
    assertEquals("654321", js("WhatsAppOtp", "takePendingCode"))
    assertNull(js("WhatsAppOtp", "takePendingCode"))
  }
}
