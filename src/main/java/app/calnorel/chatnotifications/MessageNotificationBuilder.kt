package app.calnorel.chatnotifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

/**
 * Builds and posts MessagingStyle notifications. Each chat id maps to
 * a single notification id (hash) so newer messages update the same
 * notification rather than spawning duplicates.
 */
class MessageNotificationBuilder(private val context: Context) {

  /**
   * Expects messages oldest first. The last entry is treated as the newest one for the tap target.
   */
  fun postOrUpdate(
    chatId: String,
    contextType: String,
    contextId: String,
    conversationTitle: String?,
    messages: List<MessageCache.Message>,
  ) {
    // With nothing to show, neither the chat notification nor the summary is posted.
    if (messages.isEmpty()) return

    val selfUser = Person.Builder().setName("You").build()
    val style = NotificationCompat.MessagingStyle(selfUser)

    // A title that is the literal text "null" counts as absent. Any real title marks the chat as a
    // group conversation.
    if (!conversationTitle.isNullOrEmpty() && !conversationTitle.equals("null", ignoreCase = true)) {
      style.conversationTitle = conversationTitle
      style.isGroupConversation = true
    } else {
      style.isGroupConversation = false
    }

    for (message in messages) {
      val personName = message.senderName.ifEmpty { "Someone" }
      // Without a senderId, fall back to the senderName as the person key.
      val personKey = message.senderId.ifEmpty { message.senderName }
      val person = Person.Builder()
        .setName(personName)
        .setKey(personKey)
        .build()
      style.addMessage(message.body, message.timestamp, person)
    }

    val tapIntent = buildTapPendingIntent(contextType, contextId, messages.last())

    // Only offer the Reply action when a token, a session and an API base
    // are all available.
    val hasReplyCredentials =
      !ReplyConfig.readToken(context).isNullOrEmpty() &&
        !AuthSessionStorage.sessionId(context).isNullOrEmpty() &&
        !ReplyConfig.readApiBase(context).isNullOrEmpty()

    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(smallIcon())
      .setStyle(style)
      .setAutoCancel(true)
      .setContentIntent(tapIntent)
      .setGroup(GROUP_KEY)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      // Suppress the alert on replacement updates of an existing
      // notification id.
      .setOnlyAlertOnce(true)
      .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)

    if (hasReplyCredentials) {
      builder.addAction(ChatReplyReceiver.buildReplyAction(context, contextType, contextId))
    }

    val notification = builder.build()

    val manager = NotificationManagerCompat.from(context)
    // Android 8 and later show nothing posted to a channel that does not exist.
    manager.createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH).setName("Messages").build(),
    )
    // The same chatId always maps to the same id, so this replaces the chat's existing
    // notification.
    manager.notify(notificationIdFor(chatId), notification)

    // Post the group summary only if it isn't already in the shade.
    if (!isSummaryActive()) {
      manager.notify(SUMMARY_NOTIFICATION_ID, buildSummaryNotification())
    }
  }

  /**
   * True if a notification with id == SUMMARY_NOTIFICATION_ID is already
   * in the shade. Any failure while querying is treated as "not active".
   */
  private fun isSummaryActive(): Boolean {
    return try {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as? NotificationManager ?: return false
      // A null activeNotifications list counts as "not active".
      manager.activeNotifications?.any { it.id == SUMMARY_NOTIFICATION_ID } == true
    } catch (_: Throwable) {
      false
    }
  }

  private fun smallIcon(): Int {
    val resId = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
    // getIdentifier returns 0 when the drawable is missing, so the app's launcher icon is used
    // instead.
    return if (resId != 0) resId else context.applicationInfo.icon
  }

  private fun buildSummaryNotification(): Notification {
    return NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(smallIcon())
      .setContentTitle("New messages")
      .setGroup(GROUP_KEY)
      .setGroupSummary(true)
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setOnlyAlertOnce(true)
      .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
      .build()
  }

  private fun buildTapPendingIntent(
    contextType: String,
    contextId: String,
    latestMessage: MessageCache.Message,
  ): PendingIntent {
    // Unknown context types open the bare scheme root, which still carries the message query
    // parameters.
    val base = when (contextType) {
      "squad" -> "calnorel://squad/$contextId"
      "match" -> "calnorel://match/$contextId"
      else -> "calnorel://"
    }
    val uri = Uri.parse(base).buildUpon()
      .appendQueryParameter("messageId", latestMessage.messageId)
      .appendQueryParameter("messageBody", latestMessage.body.take(500))
      .appendQueryParameter("senderId", latestMessage.senderId)
      .appendQueryParameter("messageAt", latestMessage.timestamp.toString())
      .build()

    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
      addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      )
      // Limits resolution to this app's own activities.
      setPackage(context.packageName)
    }

    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // The request code comes from the context type and id, not the chatId.
    return PendingIntent.getActivity(context, notificationIdFor("$contextType:$contextId"), intent, flags)
  }

  companion object {
    private const val CHANNEL_ID = "messages"

    /** Group key shared by the per-chat notifications and the summary. */
    internal const val GROUP_KEY = "app.calnorel.chats"

    /**
     * Deterministic id for the group summary notification. Stable so
     * repeat posts coalesce instead of spawning new shade entries.
     * Namespaced to avoid collisions with per-chat notification ids.
     */
    val SUMMARY_NOTIFICATION_ID: Int =
      "summary:$GROUP_KEY".hashCode().and(0x7FFFFFFF)

    /**
     * Deterministic id for a per-chat notification, masked to a
     * non-negative Int.
     *
     * The mask drops the sign bit, so a hashCode of -5 (0xFFFFFFFB) becomes 0x7FFFFFFB
     * = 2147483643. Different chat ids can still share a hash and therefore an id.
     */
    fun notificationIdFor(chatId: String): Int =
      chatId.hashCode().and(0x7FFFFFFF)
  }
}
