/*
 * Keeps a short rolling history of messages for each chat in a private SharedPreferences file,
 * storing each chat's list as one JSON array string under a key made of a prefix and the chat id.
 * append reads the current list through get, adds the new message, trims the oldest entries and
 * writes the list back through save. get parses the stored string and deletes the entry if it
 * cannot be parsed. clearAll removes every prefixed key in a single edit.
 */
package app.calnorel.chatnotifications

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-chat stash of recent messages, used to render a MessagingStyle
 * notification with the last [MAX_MESSAGES] messages stacked above the
 * latest one. Stored as a JSON array in SharedPreferences.
 */
class MessageCache(context: Context) {

  private val prefs: SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  data class Message(
    val messageId: String,
    val senderId: String,
    val senderName: String,
    val body: String,
    val timestamp: Long,
  ) {
    fun toJson(): JSONObject = JSONObject().apply {
      put(KEY_MESSAGE_ID, messageId)
      put(KEY_SENDER_ID, senderId)
      put(KEY_SENDER_NAME, senderName)
      put(KEY_BODY, body)
      put(KEY_TIMESTAMP, timestamp)
    }

    companion object {
      /**
       * optString and optLong do not throw on missing fields: an absent field becomes an empty
       * string or 0.
       */
      fun fromJson(json: JSONObject): Message = Message(
        messageId = json.optString(KEY_MESSAGE_ID),
        senderId = json.optString(KEY_SENDER_ID),
        senderName = json.optString(KEY_SENDER_NAME),
        body = json.optString(KEY_BODY),
        timestamp = json.optLong(KEY_TIMESTAMP),
      )
    }
  }

  fun append(chatId: String, message: Message) {
    val messages = get(chatId).toMutableList()
    messages.add(message)
    // The oldest messages are dropped first. With 7 stored, appending an eighth removes index 0,
    // so the newest 7 remain.
    while (messages.size > MAX_MESSAGES) {
      messages.removeAt(0)
    }
    save(chatId, messages)
  }

  fun get(chatId: String): List<Message> {
    // A chat with no stored key has no history, so this returns an empty list.
    val raw = prefs.getString(keyFor(chatId), null) ?: return emptyList()
    return try {
      // A string that is not an array, or an element that is not an object, throws here and falls
      // through to the catch.
      val array = JSONArray(raw)
      (0 until array.length()).map { Message.fromJson(array.getJSONObject(it)) }
    } catch (_: Throwable) {
      // Unreadable entry: drop it so it doesn't fail again.
      prefs.edit().remove(keyFor(chatId)).apply()
      emptyList()
    }
  }

  fun clear(chatId: String) {
    prefs.edit().remove(keyFor(chatId)).apply()
  }

  fun clearAll() {
    // Only prefixed keys are removed, so any other keys in the file are left in place.
    val keys = prefs.all.keys.filter { it.startsWith(KEY_PREFIX) }
    if (keys.isEmpty()) return
    val editor = prefs.edit()
    keys.forEach { editor.remove(it) }
    editor.apply()
  }

  private fun save(chatId: String, messages: List<Message>) {
    val array = JSONArray()
    messages.forEach { array.put(it.toJson()) }
    // Each save writes the full list as one string, replacing the previous value.
    prefs.edit().putString(keyFor(chatId), array.toString()).apply()
  }

  /**
   * get, save and clear all build the key here, so they address the same entry.
   */
  private fun keyFor(chatId: String): String = "$KEY_PREFIX$chatId"

  companion object {
    private const val PREFS_NAME = "HangllChatNotifsCache"
    private const val KEY_PREFIX = "chat:"
    private const val MAX_MESSAGES = 7
    private const val KEY_MESSAGE_ID = "messageId"
    private const val KEY_SENDER_ID = "senderId"
    private const val KEY_SENDER_NAME = "senderName"
    private const val KEY_BODY = "body"
    private const val KEY_TIMESTAMP = "timestamp"
  }
}
