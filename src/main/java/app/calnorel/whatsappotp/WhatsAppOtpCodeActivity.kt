package app.calnorel.whatsappotp

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle

class WhatsAppOtpCodeActivity : Activity() {

  companion object {
    const val EXTRA_CODE = "code"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Verifying validation state must never block returning to the app; every
    // step is guarded so the activity always reaches finish().
    try {
      acceptIfGenuine(intent)
    } catch (_: Throwable) {
      // Reject silently and still return the user to the app.
    }

    // This is null when the package has no launcher activity; the activity then only finishes.
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    if (launch != null) {
      // These are the flags a launcher uses, so an existing app task is brought forward rather
      // than a second one started.
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
      startActivity(launch)
    }
    finish()
  }

  private fun acceptIfGenuine(incoming: Intent?) {
    if (incoming == null) return

    // Confirm the identity pending intent was created by a WhatsApp package.
    val identity =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // API 33 has the typed overload; older versions need the deprecated untyped one.
        incoming.getParcelableExtra(
          WhatsAppOtpModule.EXTRA_IDENTITY,
          PendingIntent::class.java,
        )
      } else {
        @Suppress("DEPRECATION")
        incoming.getParcelableExtra<PendingIntent>(WhatsAppOtpModule.EXTRA_IDENTITY)
      }
    // A missing or unreadable identity gives a null creator package, which is never in the list.
    if (identity?.creatorPackage !in WhatsAppOtpModule.WHATSAPP_PACKAGES) {
      return
    }

    // Bind the code to the initiating request so a stale or replayed result
    // from another request is rejected.
    val expected = WhatsAppOtpStore.requestId(this) ?: return
    // An absent request id extra also fails this check.
    if (incoming.getStringExtra(WhatsAppOtpModule.EXTRA_REQUEST_ID) != expected) {
      return
    }

    // OTP codes are short numeric strings; reject anything else.
    val code = incoming.getStringExtra(EXTRA_CODE) ?: return
    // For example, "123456" passes; "12 34", "123" or a 16-digit string are rejected.
    if (!code.matches(Regex("^[0-9]{4,15}$"))) {
      return
    }

    WhatsAppOtpStore.deliver(code)
  }
}
