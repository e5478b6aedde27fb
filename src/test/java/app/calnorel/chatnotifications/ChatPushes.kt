/*
 * Helpers that deliver data pushes to ChatFirebaseMessagingService and find the notifications it
 * posts. Each push creates a new service instance through Robolectric and calls onMessageReceived
 * with the map packed into a Bundle.
 */
package app.calnorel.chatnotifications

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import app.calnorel.app
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

val manager: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!

/** Delivers a push to the app's messaging service as FCM hands it over. */
fun push(data: Map<String, String>) {
  val bundle = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
  Robolectric.buildService(ChatFirebaseMessagingService::class.java).create().get()
    .onMessageReceived(RemoteMessage(bundle))
}

/**
 * chatPush sends a complete message push for user u1 from sender p2; extra pairs override any
 * default, because the right side of Map plus wins on a duplicate key.
 */
fun chatPush(contextType: String = "squad", contextId: String = "42", vararg extra: Pair<String, String>) =
  push(
    mapOf(
      "pushType" to "message", "recipientUserId" to "u1", "contextType" to contextType, "contextId" to contextId,
      "senderId" to "p2", "senderName" to "Ana", "messageId" to "m1", "message" to "hello",
    ) + extra,
  )

/**
 * The id comes from MessageNotificationBuilder.notificationIdFor, so a chat's notification is
 * found the same way the app posts it.
 */
fun chatNotification(chatId: String): Notification? =
  shadowOf(manager).getNotification(MessageNotificationBuilder.notificationIdFor(chatId))
