package app.calnorel.whatsappotp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID

class WhatsAppOtpModule : Module() {

  companion object {
    const val ACTION_OTP_REQUESTED = "com.whatsapp.otp.OTP_REQUESTED"
    const val EXTRA_IDENTITY = "_ci_"
    const val EXTRA_REQUEST_ID = "request_id"
    val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")
  }

  override fun definition() = ModuleDefinition {
    Name("WhatsAppOtp")
    Events("onCode")

    OnCreate {
      // The store keeps one process-wide listener, so a newer module replaces an older one.
      // Clearing it on destroy makes later codes wait as pending.
      WhatsAppOtpStore.listener = { code ->
        sendEvent("onCode", mapOf("code" to code))
      }
    }

    OnDestroy {
      WhatsAppOtpStore.listener = null
    }

    Function("startHandshake") {
      // Returns false when there is no React context, before any request id is stored.
      val context = appContext.reactContext ?: return@Function false
      // One request id per handshake: the result is only accepted for this
      // exact id.
      val requestId = UUID.randomUUID().toString()
      // Stored in preferences, so the result activity reads it from there rather than from this
      // module.
      WhatsAppOtpStore.saveRequestId(context, requestId)

      val flags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
      // The empty intent only identifies this app to the recipient through its creator package.
      // API 31 and above need an explicit mutability flag.
      val pending = PendingIntent.getActivity(context, 0, Intent(), flags)

      var sent = false
      // Every installed candidate gets a broadcast. The result is true if at least one send did
      // not throw, and false if neither package is installed.
      for (pkg in WHATSAPP_PACKAGES) {
        if (!isInstalled(context, pkg)) continue
        val intent =
          Intent(ACTION_OTP_REQUESTED)
            .setPackage(pkg)
            .putExtra(EXTRA_IDENTITY, pending)
            .putExtra(EXTRA_REQUEST_ID, requestId)
        try {
          context.sendBroadcast(intent)
          sent = true
        } catch (_: Throwable) {
          // Keep trying the other candidate package; never crash the handshake.
        }
      }
      sent
    }

    // Drains a code that arrived while the JS runtime was not yet listening
    // (for example when the app itself was just launched to deliver it).
    Function("takePendingCode") { WhatsAppOtpStore.takePending() }
  }

  private fun isInstalled(context: Context, pkg: String): Boolean =
    try {
      // Throws when the package is absent, which maps to false.
      context.packageManager.getPackageInfo(pkg, 0)
      true
    } catch (_: Throwable) {
      false
    }
}
