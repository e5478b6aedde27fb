/*
 * Intercepts incoming FCM messages, handles chat pushes natively and forwards everything else to
 * the Expo service. A push counts as chat when its pushType, taken from the nested "data" object
 * or else the outer payload, is "message". It is then handled only if its recipientUserId matches
 * the user in the stored auth session, and that session also has a token and a sessionId. Handled
 * messages are appended to MessageCache under a "contextType:contextId" key. When the app is not
 * in the foreground, the notification for that key is posted or updated from the cached history.
 */
package app.calnorel.chatnotifications

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import org.json.JSONObject

class ChatFirebaseMessagingService : ExpoFirebaseMessagingService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    Log.i(TAG, "FCM message received (data keys = ${remoteMessage.data.keys})")

    // Only intercept chat messages. Everything else is forwarded to Expo.
    val raw = remoteMessage.data
    val custom = parseCustomData(raw)
    // When there is no nested "data" object, inner and custom are the same object, so each
    // inner-then-custom fallback below reads that one object twice.
    val inner = custom?.optJSONObject("data") ?: custom
    val pushType = inner?.let { jsonDisplayString(it, "pushType") }.orEmpty()
        .ifEmpty { custom?.let { jsonDisplayString(it, "pushType") }.orEmpty() }
    // A "body" that is not valid JSON leaves custom null, so such pushes go to Expo as well.
    if (pushType != "message" || custom == null || inner == null) {
      super.onMessageReceived(remoteMessage)
      return
    }
    try {
      synchronized(AuthSessionStorage) {
        val session = AuthSessionStorage.read(applicationContext)?.let(::JSONObject)
        val activeUserId = session?.optJSONObject("user")?.let { jsonDisplayString(it, "id") }.orEmpty()
        val recipientUserId = jsonDisplayString(inner, "recipientUserId")
            .ifEmpty { jsonDisplayString(custom, "recipientUserId") }
        // Re-read the session under the auth lock and ignore the push unless it
        // targets the active, fully signed-in account.
        if (
          activeUserId.isEmpty() ||
            recipientUserId != activeUserId ||
            session == null ||
            jsonDisplayString(session, "token").isEmpty() ||
            jsonDisplayString(session, "sessionId").isEmpty()
        ) {
          Log.i(TAG, "Ignored chat push for inactive account")
          return
        }
        handleChatMessage(raw, custom, inner)
      }
    } catch (error: Throwable) {
      // This path can contain user content. Never re-forward it to Expo
      // after partial handling.
      Log.w(TAG, "Chat push ignored because native handling failed", error)
    }
  }

  private fun handleChatMessage(raw: Map<String, String>, custom: JSONObject, inner: JSONObject) {
    val contextType = inner.optString("contextType").ifEmpty { custom.optString("contextType") }
    val contextId = inner.optString("contextId").ifEmpty { custom.optString("contextId") }
    // Without both parts there is no chat key, so the push is dropped without caching and without
    // forwarding to Expo.
    if (contextType.isEmpty() || contextId.isEmpty()) return

    val senderId = jsonDisplayString(inner, "senderId").ifEmpty { jsonDisplayString(custom, "senderId") }
    val messageId = jsonDisplayString(inner, "messageId").ifEmpty { jsonDisplayString(custom, "messageId") }
    // senderName falls back to the part of the notification title before " in ".
    val senderName = jsonDisplayString(inner, "senderName")
        .ifEmpty { jsonDisplayString(custom, "senderName") }
        .ifEmpty {
          val title = jsonDisplayString(custom, "title").ifEmpty { raw["title"].orEmpty() }
          // For example, the title "Alex in Design" gives "Alex", a title without " in " is used
          // whole, and a blank title gives "Someone".
          title.substringBefore(" in ").trim().ifEmpty { "Someone" }
        }
    // Unlike the other fields, the body checks custom's "message" before inner's
    // "notificationBody", then falls back to the raw map.
    val messageBody = jsonDisplayString(custom, "message")
        .ifEmpty { jsonDisplayString(inner, "notificationBody") }
        .ifEmpty { raw["message"].orEmpty() }
    val conversationTitle = jsonDisplayString(inner, "conversationTitle")
        .ifEmpty { jsonDisplayString(custom, "conversationTitle") }
        .takeIf { it.isNotEmpty() }

    // For example, contextType "group" and contextId "42" give the key "group:42".
    val chatId = "$contextType:$contextId"
    val cache = MessageCache(applicationContext)
    cache.append(
      chatId,
      MessageCache.Message(
        messageId = messageId,
        senderId = senderId,
        senderName = senderName,
        body = messageBody,
        timestamp = System.currentTimeMillis(),
      ),
    )

    // Don't show a system notification if the app is already in front of the user.
    if (isAppForegrounded()) return

    // The whole cached list is passed, so the notification shows earlier messages of the chat and
    // not just this one.
    MessageNotificationBuilder(applicationContext).postOrUpdate(
      chatId = chatId,
      contextType = contextType,
      contextId = contextId,
      conversationTitle = conversationTitle,
      messages = cache.get(chatId),
    )
  }

  /**
   * Reads the app-provided data from the `body` key when present, otherwise
   * from the flat data map.
   */
  private fun parseCustomData(data: Map<String, String>): JSONObject? {
    val body = data["body"]
    if (!body.isNullOrEmpty()) {
      // Invalid JSON returns null instead of throwing.
      return try { JSONObject(body) } catch (_: Throwable) { null }
    }
    // Without a "body" entry, each data entry is copied in as a string field.
    val flat = JSONObject()
    for ((key, value) in data) flat.put(key, value)
    return flat
  }

  private fun isAppForegrounded(): Boolean {
    return try {
      // STARTED or RESUMED counts as foreground; if the lifecycle cannot be read, the app is
      // treated as background and the notification is shown.
      ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    } catch (_: Throwable) {
      false
    }
  }

  companion object {
    private const val TAG = "ChatNotifs"
  }
}
