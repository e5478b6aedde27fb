/*
 * Drives the ChatNotifications module through js() and simulated pushes. It covers storage of the
 * encrypted auth session and its generation rules, reply configuration, how chat pushes are
 * filtered, cached and shown, what a tapped notification opens, and clearing. Each test first
 * calls startDevice, so the keystore and startup provider exist before any encrypted write. Pushes
 * go through chatPush and push, and notifications are read back from the shadow
 * NotificationManager by chat id, which has the form "contextType:contextId", for example
 * "squad:42".
 */
package app.calnorel.chatnotifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.calnorel.MainActivity
import app.calnorel.app
import app.calnorel.js
import app.calnorel.startDevice
import app.calnorel.withMainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChatNotificationsTest {
  /**
   * The refresh token "s1.5.r" holds generation 5 of session s1 in its middle segment, and
   * sessionWriteRules compares generations 4 and 6 against it.
   */
  private val session = JSONObject().put("token", "t1").put("refreshToken", "s1.5.r").put("sessionId", "s1")
    .put("user", JSONObject().put("id", "u1"))
  /**
   * This is the preferences file that holds the encrypted session; tests read its
   * "encrypted_session" key and corrupt it directly.
   */
  private val sessionPrefs get() = app.getSharedPreferences("CalnorelAuthSession", Context.MODE_PRIVATE)

  @Before
  fun device() = startDevice()

  /**
   * signIn(null) sends a null string, which clears the stored session.
   */
  private fun signIn(value: JSONObject? = session) = js("ChatNotifications", "setAuthSession", value?.toString())

  private fun storedSession() = js("ChatNotifications", "getAuthSession") as String?

  private fun summary() = shadowOf(manager).getNotification(MessageNotificationBuilder.SUMMARY_NOTIFICATION_ID)

  @Test
  fun sessionIsStoredEncryptedReadBackAndCleared() {
    signIn()
    assertEquals(session.toString(), storedSession())
    // The stored value must not contain the plain token "t1", which shows the session is not
    // written as readable JSON.
    assertFalse(sessionPrefs.getString("encrypted_session", null)!!.contains("t1"))
    signIn(null)
    assertNull(storedSession())
  }

  @Test
  fun sessionWriteRules() {
    signIn()
    // An older refresh-token generation of the same session is ignored; a newer one replaces it.
    signIn(JSONObject(session.toString()).put("refreshToken", "s1.4.r").put("token", "old"))
    // Generation 4 is older than the stored generation 5, so the write is dropped and the token
    // stays "t1".
    assertEquals("t1", ReplyConfig.readToken(app))
    signIn(JSONObject(session.toString()).put("refreshToken", "s1.6.r").put("token", "new"))
    // Generation 6 is newer than 5, so this write replaces the stored token.
    assertEquals("new", ReplyConfig.readToken(app))
    // Another session replaces it whatever its generation.
    signIn(JSONObject(session.toString()).put("sessionId", "s2").put("refreshToken", "s2.1.r"))
    assertEquals("s2", AuthSessionStorage.sessionId(app))
    // Unreadable data is wiped and reads null.
    sessionPrefs.edit().putString("encrypted_session", "bm9wZQ==.bm9wZQ==").commit()
    assertNull(storedSession())
    // The whole preferences file ends empty, not just the corrupted key.
    assertTrue(sessionPrefs.all.isEmpty())
  }

  @Test
  fun replyConfigStoresApiBaseAndSelfName() {
    // The token argument is accepted, but only the API base and the self name are read back.
    js("ChatNotifications", "setReplyConfig", "ignored-token", "http://127.0.0.1:9/api", "Mia")
    assertEquals("http://127.0.0.1:9/api", ReplyConfig.readApiBase(app))
    assertEquals("Mia", ReplyConfig.readSelfName(app))
    // Passing nulls clears the stored API base.
    js("ChatNotifications", "setReplyConfig", null, null, null)
    assertNull(ReplyConfig.readApiBase(app))
  }

  @Test
  fun chatPushIsCachedAndShownWithReply() {
    signIn()
    // An API base is set because, as pushRules shows, a notification gets no Reply action without
    // one; this test sends no reply, so the port is never contacted.
    js("ChatNotifications", "setReplyConfig", null, "http://127.0.0.1:9", "Mia")
    chatPush()
    assertEquals(listOf("hello"), MessageCache(app).get("squad:42").map { it.body })
    val notification = chatNotification("squad:42")!!
    assertEquals("messages", notification.channelId)
    // Chat messages post on a "messages" channel created at high importance.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("messages").importance)
    val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
    assertEquals("Ana" to "hello", style.messages.single().let { it.person!!.name.toString() to it.text.toString() })
    assertEquals(listOf("Reply"), notification.actions.map { it.title.toString() })
    // Alongside the chat notification, a group summary is posted under SUMMARY_NOTIFICATION_ID.
    assertTrue(summary()!!.flags and Notification.FLAG_GROUP_SUMMARY != 0)
  }

  @Test
  fun pushRules() {
    signIn()
    // Without an API base there is no Reply action; the cache keeps the 7 newest.
    repeat(8) { chatPush("match", "7", "message" to "m$it") }
    assertEquals((1..7).map { "m$it" }, MessageCache(app).get("match:7").map { it.body })
    assertNull(chatNotification("match:7")!!.actions)
    // A JSON "body" with the fields nested under "data".
    val nested = JSONObject().put("message", "nested hi").put(
      "data",
      JSONObject().put("pushType", "message").put("recipientUserId", "u1").put("contextType", "squad")
        .put("contextId", "9").put("senderName", "Bo"),
    )
    // The whole payload arrives as a JSON string under "body", with the message at top level and
    // the routing fields under "data".
    push(mapOf("body" to nested.toString()))
    assertEquals("nested hi", MessageCache(app).get("squad:9").single().body)
    // Another account's push is ignored.
    chatPush("squad", "1", "recipientUserId" to "u2")
    assertTrue(MessageCache(app).get("squad:1").isEmpty())
    // Other pushes and bad JSON go to Expo.
    push(mapOf("pushType" to "friendRequest"))
    push(mapOf("body" to "{not json"))
    // Exactly two log lines under ExpoNotifications show that both pushes were handed on rather
    // than handled here.
    assertEquals(2, ShadowLog.getLogsForTag("ExpoNotifications").size)
    // While the app is in front the message is cached but not shown.
    withMainActivity { chatPush("squad", "5") }
    assertEquals(1, MessageCache(app).get("squad:5").size)
    assertNull(chatNotification("squad:5"))
    // With no session nothing is cached.
    signIn(null)
    chatPush("squad", "6")
    assertTrue(MessageCache(app).get("squad:6").isEmpty())
  }

  @Test
  fun tappingOpensMainActivityOnTheChatLink() {
    signIn()
    // A chat type without its own route, here "event", falls back to the bare scheme link.
    for ((type, link) in listOf("squad" to "calnorel://squad/42", "match" to "calnorel://match/42", "event" to "calnorel://")) {
      chatPush(type, "42")
      chatNotification("$type:42")!!.contentIntent.send()
      val opened = shadowOf(app).nextStartedActivity
      assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
      assertEquals(Intent.ACTION_VIEW, opened.action)
      val uri = opened.data!!
      // The query is stripped before comparing, because the message fields travel as query
      // parameters.
      assertEquals(link, uri.buildUpon().clearQuery().build().toString())
      assertEquals(listOf("m1", "hello", "p2"), listOf("messageId", "messageBody", "senderId").map(uri::getQueryParameter))
      // messageAt is a numeric timestamp, so only its sign is checked.
      assertTrue(uri.getQueryParameter("messageAt")!!.toLong() > 0)
    }
  }

  @Test
  fun clearChatAndClearAll() {
    signIn()
    chatPush("squad", "42")
    chatPush("match", "7")
    // Clearing one chat removes its cache entry and its notification but leaves the summary while
    // another chat is still shown.
    js("ChatNotifications", "clearChat", "squad", "42")
    assertTrue(MessageCache(app).get("squad:42").isEmpty())
    assertNull(chatNotification("squad:42"))
    assertTrue(summary() != null)
    js("ChatNotifications", "clearChat", "match", "7")
    // Once the last chat is cleared, the summary goes too.
    assertNull(summary())
    chatPush("squad", "42")
    chatPush("match", "7")
    js("ChatNotifications", "clearAll")
    assertTrue(MessageCache(app).get("squad:42").isEmpty() && MessageCache(app).get("match:7").isEmpty())
    assertTrue(manager.activeNotifications.isEmpty())
  }
}
