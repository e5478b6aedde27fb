package app.calnorel.chatnotifications

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ChatNotificationsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ChatNotifications")

    AsyncFunction("getAuthSession") {
      // Unlike the clear functions, a missing context here throws and rejects the call instead of
      // returning quietly.
      checkNotNull(appContext.reactContext?.applicationContext) { "Native context unavailable" }
        .let { context -> AuthSessionStorage.read(context) }
    }

    AsyncFunction("setAuthSession") { authSessionJson: String? ->
      val context = checkNotNull(appContext.reactContext?.applicationContext) { "Native context unavailable" }
      AuthSessionStorage.write(context, authSessionJson)
    }

    AsyncFunction("clearChat") { contextType: String, contextId: String ->
      try {
        val context = appContext.reactContext?.applicationContext
          ?: appContext.currentActivity?.applicationContext
          ?: return@AsyncFunction
        // The key is "contextType:contextId", e.g. "squad:42". It must match the key used when
        // caching and posting, or nothing is cleared.
        val chatId = "$contextType:$contextId"
        MessageCache(context).clear(chatId)
        NotificationManagerCompat.from(context).cancel(MessageNotificationBuilder.notificationIdFor(chatId))

        // The group summary is only removed once no other chat notification remains.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val activeNotifications = notificationManager?.activeNotifications
        // A missing manager or notification list counts as no remaining chats, so the summary is
        // still cancelled.
        val remainingChatNotifications = activeNotifications?.any { statusBarNotification ->
          statusBarNotification.id != MessageNotificationBuilder.SUMMARY_NOTIFICATION_ID &&
            statusBarNotification.notification.group == MessageNotificationBuilder.GROUP_KEY
        } ?: false
        if (!remainingChatNotifications) {
          NotificationManagerCompat.from(context).cancel(MessageNotificationBuilder.SUMMARY_NOTIFICATION_ID)
        }
      } catch (_: Throwable) {
        // Ignore native notification clearing failures.
      }
    }

    AsyncFunction("clearAll") {
      try {
        val context = appContext.reactContext?.applicationContext
          ?: appContext.currentActivity?.applicationContext
          ?: return@AsyncFunction
        MessageCache(context).clearAll()
        // This cancels every notification of this app, not only chat ones.
        NotificationManagerCompat.from(context).cancelAll()
      } catch (_: Throwable) {
        // Ignore native notification clearing failures.
      }
    }

    AsyncFunction("setReplyConfig") { token: String?, apiBaseUrl: String?, selfName: String? ->
      try {
        // There is no fallback to the activity context, so without a React context the config is
        // silently not written.
        val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction
        ReplyConfig.write(context, token, apiBaseUrl, selfName)
      } catch (_: Throwable) {
        // Ignore reply config write failures.
      }
    }
  }
}
