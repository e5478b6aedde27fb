package app.calnorel.whatsappotp

import android.content.Context

object WhatsAppOtpStore {
  private const val PREFS = "calnorel.whatsapp_otp"
  private const val KEY_REQUEST_ID = "request_id"

  /** Set while the module exists; receives accepted codes. */
  @Volatile var listener: ((String) -> Unit)? = null

  /** Code received while no listener was set. */
  @Volatile var pendingCode: String? = null

  fun saveRequestId(context: Context, id: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REQUEST_ID, id).apply()
  }

  fun requestId(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REQUEST_ID, null)

  /** Called from the result activity once a code has been accepted. */
  fun deliver(code: String) {
    val live = listener
    if (live != null) {
      live(code)
    } else {
      // Only one code is held; a newer code overwrites an older one.
      pendingCode = code
    }
  }

  fun takePending(): String? {
    val code = pendingCode
    // Cleared so each held code is returned at most once.
    pendingCode = null
    return code
  }
}
