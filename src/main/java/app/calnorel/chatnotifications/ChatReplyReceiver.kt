package app.calnorel.chatnotifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Handles the "Reply" action on an Android chat notification.
 *
 * The reply goes straight from native code to POST /v1/messages, using the
 * API base URL and access token read from the stored session.
 */
class ChatReplyReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val remoteInput = RemoteInput.getResultsFromIntent(intent) ?: return
    val replyText = remoteInput.getCharSequence(KEY_REPLY_TEXT)?.toString()?.trim()
    if (replyText.isNullOrEmpty()) return

    val contextType = intent.getStringExtra(EXTRA_CONTEXT_TYPE) ?: return
    val contextId = intent.getStringExtra(EXTRA_CONTEXT_ID) ?: return
    val chatId = "$contextType:$contextId"
    // The session id is fixed when the PendingIntent is built. Intents without it are dropped.
    val sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: return

    // goAsync keeps the broadcast alive while the POST runs off the main thread. The finally block
    // always calls finish().
    val pending = goAsync()
    executor.submit {
      try {
        // Only reflect the sent reply locally if the same session is still active.
        val delivered = post(context, contextType, contextId, replyText, sessionId)
        if (delivered) {
          synchronized(AuthSessionStorage) {
            // Returning here skips the local echo if the account changed during the POST. finally
            // still runs.
            if (AuthSessionStorage.sessionId(context) != sessionId) return@submit
            appendSentToCache(context, chatId, replyText)
            rebuildNotificationWithSent(context, chatId, contextType, contextId)
          }
        } else {
          Log.w(TAG, "Reply POST failed for chatId=$chatId")
        }
      } catch (error: Throwable) {
        // Always release the pending broadcast result.
        Log.w(TAG, "Reply receiver crashed", error)
      } finally {
        pending.finish()
      }
    }
  }

  private fun post(
    context: Context,
    contextType: String,
    contextId: String,
    body: String,
    expectedSessionId: String,
    clientMessageId: String = UUID.randomUUID().toString(),
    renewed: Boolean = false,
  ): Boolean {
    val apiBase = ReplyConfig.readApiBase(context)?.trimEnd('/') ?: return false
    // The session check and the token read share one lock hold, so both belong to the same
    // session.
    val token = synchronized(AuthSessionStorage) {
      // A queued notification reply may wake after the account changed. Do not
      // send the old intent's text with the new account's bearer.
      if (AuthSessionStorage.sessionId(context) != expectedSessionId) return false
      ReplyConfig.readToken(context) ?: return false
    }

    val url = URL("$apiBase/v1/messages")
    val connection = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      doOutput = true
      setRequestProperty("Content-Type", "application/json")
      setRequestProperty("Authorization", "Bearer $token")
      connectTimeout = 5_000
      readTimeout = 8_000
      // Redirects are not followed, so a 3xx status makes the method return false.
      instanceFollowRedirects = false
    }

    val payload = JSONObject().apply {
      put("contextType", contextType)
      put("contextId", contextId)
      put("body", body)
      // The same clientMessageId is reused on the retry after renewal.
      put("clientMessageId", clientMessageId)
    }
    return try {
      OutputStreamWriter(connection.outputStream).use { it.write(payload.toString()) }
      val statusCode = connection.responseCode
      // The renewed flag limits this to one retry. A second 401 returns false.
      if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !renewed) {
        val errorBody = connection.errorStream?.let { stream ->
          BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        }
        // A missing or non-JSON error body yields "", which still allows a renewal.
        val code = runCatching { JSONObject(errorBody.orEmpty()).optString("code") }.getOrDefault("")
        // A revoked token, missing account or reused refresh token is not retried.
        // Otherwise renew once and retry with the same clientMessageId.
        if (code !in setOf("TOKEN_REVOKED", "ACCOUNT_NOT_FOUND", "REFRESH_REUSED") &&
          AuthSessionStorage.renew(context, expectedSessionId) != null
        ) {
          // This call happens inside try, so the first connection is disconnected only after the
          // retry returns.
          return post(
            context,
            contextType,
            contextId,
            body,
            expectedSessionId,
            clientMessageId,
            renewed = true,
          )
        }
      }
      statusCode in 200..299
    } catch (error: Throwable) {
      // Never log the token or the response body.
      Log.w(TAG, "POST /v1/messages failed", error)
      false
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Immediately reflects the reply into the message cache so the rebuilt
   * notification shows it.
   */
  private fun appendSentToCache(context: Context, chatId: String, body: String) {
    val cache = MessageCache(context)
    val name = ReplyConfig.readSelfName(context) ?: "You"
    cache.append(
      chatId,
      MessageCache.Message(
        messageId = "",
        senderId = "self",
        senderName = name.ifEmpty { "You" },
        body = body,
        timestamp = System.currentTimeMillis(),
      ),
    )
  }

  private fun rebuildNotificationWithSent(context: Context, chatId: String, contextType: String, contextId: String) {
    val cache = MessageCache(context)
    MessageNotificationBuilder(context).postOrUpdate(chatId, contextType, contextId, null, cache.get(chatId))
  }

  companion object {
    const val ACTION_REPLY = "app.calnorel.chatnotifications.ACTION_REPLY"
    const val KEY_REPLY_TEXT = "reply_text"
    const val EXTRA_CONTEXT_TYPE = "context_type"
    const val EXTRA_CONTEXT_ID = "context_id"
    const val EXTRA_SESSION_ID = "auth_session_id"

    private const val TAG = "ChatNotifsReply"

    /** All replies share one background daemon thread. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "ChatReplyReceiver").apply { isDaemon = true }
    }

    fun buildReplyAction(
      context: Context,
      contextType: String,
      contextId: String,
    ): NotificationCompat.Action {
      val remoteInput = RemoteInput.Builder(KEY_REPLY_TEXT)
        .setLabel("Reply")
        .build()

      val intent = Intent(context, ChatReplyReceiver::class.java).apply {
        action = ACTION_REPLY
        putExtra(EXTRA_CONTEXT_TYPE, contextType)
        putExtra(EXTRA_CONTEXT_ID, contextId)
        putExtra(EXTRA_SESSION_ID, AuthSessionStorage.sessionId(context))
        // An explicit package limits delivery to this app.
        setPackage(context.packageName)
      }
      // Mutable is required for RemoteInput results to be attached.
      val pending = PendingIntent.getBroadcast(
        context,
        MessageNotificationBuilder.notificationIdFor("$contextType:$contextId"),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
      )

      return NotificationCompat.Action.Builder(
        android.R.drawable.ic_menu_send,
        "Reply",
        pending,
      )
        .addRemoteInput(remoteInput)
        // Marks this as a reply action for the system's messaging UI.
        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
        .setShowsUserInterface(false)
        .setAllowGeneratedReplies(true)
        .build()
    }
  }
}
