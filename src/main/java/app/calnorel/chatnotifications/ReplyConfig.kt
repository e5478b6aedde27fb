package app.calnorel.chatnotifications

import android.content.Context

/**
 * Reads / writes the values the inline Reply action needs.
 *
 *  - The session token is read from [AuthSessionStorage].
 *  - The api base URL and self name live in the plain
 *    `HangllChatNotifsReply` SharedPreferences file.
 */
object ReplyConfig {

  internal const val PREFS_NAME = "HangllChatNotifsReply"
  private const val KEY_API_BASE = "api_base_url"
  private const val KEY_SELF_NAME = "self_name"
  // Not written by `write`; kept so `write` can remove any stored
  // plaintext token on every call.
  internal const val KEY_TOKEN = "auth_token"

  /**
   * Every call rewrites all stored values. A null or empty argument removes the stored entry
   * rather than leaving the old one.
   */
  fun write(
    context: Context,
    token: String?,
    apiBaseUrl: String?,
    selfName: String?,
  ) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val edit = prefs.edit()
    // Drop any plaintext token stored here. The `token` argument is ignored.
    edit.remove(KEY_TOKEN)
    // Passing null here clears the base URL. This disables the Reply action, which requires a
    // non-empty base.
    if (!apiBaseUrl.isNullOrEmpty()) edit.putString(KEY_API_BASE, apiBaseUrl) else edit.remove(KEY_API_BASE)
    if (!selfName.isNullOrEmpty()) edit.putString(KEY_SELF_NAME, selfName) else edit.remove(KEY_SELF_NAME)
    edit.apply()
  }

  /**
   * The token always comes from AuthSessionStorage and never from this preferences file.
   */
  fun readToken(context: Context): String? = AuthSessionStorage.token(context)
  fun readApiBase(context: Context): String? =
    context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getString(KEY_API_BASE, null)
  fun readSelfName(context: Context): String? =
    context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getString(KEY_SELF_NAME, null)
}
