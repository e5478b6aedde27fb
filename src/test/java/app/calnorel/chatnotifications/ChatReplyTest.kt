/*
 * Exercises the notification Reply action against a local ChatApiServer that records posted
 * messages and refresh calls. A reply is posted to the chat and echoed into both the notification
 * and the cache. An access token that has lapsed is renewed at most once, followed by one retry.
 * Revoked, deleted or reused-token sessions are never renewed, and a reply from a session that JS
 * has since replaced is dropped. Replies run on the app's own threads, so tests poll with
 * awaitTrue for the echo or for the "Reply POST failed" log line.
 */
package app.calnorel.chatnotifications

import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.calnorel.app
import app.calnorel.awaitTrue
import app.calnorel.idleMain
import app.calnorel.js
import app.calnorel.startDevice
import chatapi.ChatApiServer
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChatReplyTest {
  /**
   * The server is a var so a test can swap in a newly configured one.
   */
  private var server = ChatApiServer()

  @Before
  fun device() = startDevice()

  @After
  fun stop() = server.close()

  /** Signs u1 in, points the app at the server and shows a chat notification with Reply. */
  private fun signedInWithNotification(): JSONObject {
    val session = server.signIn("u1")
    js("ChatNotifications", "setAuthSession", session.toString())
    js("ChatNotifications", "setReplyConfig", null, server.baseUrl, "Mia")
    chatPush()
    return session
  }

  /** Types [text] into the notification's Reply action as the system does. */
  private fun reply(text: String) {
    val action = chatNotification("squad:42")!!.actions.single()
    val fillIn = Intent()
    // The "reply_text" key must match the one the action's RemoteInput reads, or the reply arrives
    // empty.
    RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, Bundle().apply { putCharSequence("reply_text", text) })
    // The fill-in intent carries the typed text into the action's PendingIntent; idleMain then
    // runs the main-looper work it posts.
    action.actionIntent.send(app, 0, fillIn)
    idleMain()
  }

  private fun awaitFailedReply() =
    awaitTrue { ShadowLog.getLogsForTag("ChatNotifsReply").any { it.msg.startsWith("Reply POST failed") } }

  private fun lastShown() =
    NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(chatNotification("squad:42")!!)!!
      .messages.last().let { it.person!!.name.toString() to it.text.toString() }

  private fun cachedBodies() = MessageCache(app).get("squad:42").map { it.body }

  @Test
  fun replyIsSentAndEchoedIntoTheNotification() {
    signedInWithNotification()
    // The padded text comes back as "on my way", so surrounding spaces are trimmed before sending.
    reply(" on my way ")
    awaitTrue { lastShown() == ("Mia" to "on my way") }
    assertEquals(listOf("hello", "on my way"), cachedBodies())
    assertEquals(listOf("on my way"), server.messages.map { it.getString("body") })
    assertEquals("squad" to "42", server.messages.single().let { it.getString("contextType") to it.getString("contextId") })
  }

  @Test
  fun lapsedTokenIsRenewedOnceAndRetried() {
    val session = signedInWithNotification()
    server.lapseAccessTokens(session.getString("sessionId"))
    reply("after renewal")
    awaitTrue { lastShown() == ("Mia" to "after renewal") }
    assertEquals(1, server.refreshCount)
    assertEquals(listOf("after renewal"), server.messages.map { it.getString("body") })
    // After one renewal, the middle segment of the stored refresh token is generation 2.
    assertEquals(2, AuthSessionStorage.read(app)!!.let(::JSONObject).getString("refreshToken").split(".")[1].toInt())

    // A token that lapses again after the renewal gets one retry only.
    server.close()
    // accessSeconds = 0 makes every access token lapse at once, including the renewed one, so the
    // retry also fails.
    server = ChatApiServer(accessSeconds = 0)
    signedInWithNotification()
    reply("never")
    awaitFailedReply()
    assertEquals(1, server.refreshCount)
    assertTrue(server.messages.isEmpty())
  }

  private fun refreshDirectly(refreshToken: String, requestId: String): Int {
    val connection = URL("${server.baseUrl}/v1/auth/refresh").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use {
      it.write(JSONObject().put("refreshToken", refreshToken).put("requestId", requestId).toString().toByteArray())
    }
    return connection.responseCode
  }

  @Test
  fun endedSessionsAreNotRenewed() {
    val endings = listOf<(JSONObject) -> Unit>(
      { server.revoke(it.getString("sessionId")) },
      { server.deleteAccount("u1") },
      { assertEquals(200, refreshDirectly(it.getString("refreshToken"), "a")); refreshDirectly(it.getString("refreshToken"), "b") },
    )
    for (end in endings) {
      server.close()
      server = ChatApiServer()
      // Resetting the log ensures awaitFailedReply matches this round's failure and not an earlier
      // one.
      ShadowLog.reset()
      val session = signedInWithNotification()
      end(session)
      val refreshes = server.refreshCount
      reply("blocked")
      awaitFailedReply()
      // An unchanged refresh count shows the ended session was not renewed.
      assertEquals(refreshes, server.refreshCount)
      assertTrue(server.messages.isEmpty())
    }
  }

  @Test
  fun replyFromAnEndedSessionIsNeitherSentNorEchoed() {
    signedInWithNotification()
    // Signing u1 in again stores a different session, so the shown notification belongs to the
    // earlier one.
    js("ChatNotifications", "setAuthSession", server.signIn("u1").toString())
    reply("stale")
    awaitFailedReply()
    assertTrue(server.messages.isEmpty())
    // The failed reply is not echoed, so the cache keeps only the pushed "hello".
    assertEquals(listOf("hello"), cachedBodies())
  }

  @Test
  fun renewKeepsTheNewerGenerationStoredMeanwhile() {
    val stored = JSONObject().put("token", "t1").put("refreshToken", "s1.1.r").put("sessionId", "s1")
    val newer = JSONObject(stored.toString()).put("token", "t9").put("refreshToken", "s1.9.r")
    val slowServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    slowServer.createContext("/v1/auth/refresh") { exchange ->
      // While the refresh is in flight the JS side stores a newer generation.
      AuthSessionStorage.write(app, newer.toString())
      val answer = JSONObject().put("token", "t2").put("refreshToken", "s1.2.r").put("sessionId", "s1")
        .put("sessionExpiresAt", 1).put("accessExpiresIn", 900).toString().toByteArray()
      exchange.sendResponseHeaders(200, answer.size.toLong())
      exchange.responseBody.use { it.write(answer) }
    }
    slowServer.start()
    try {
      js("ChatNotifications", "setAuthSession", stored.toString())
      js("ChatNotifications", "setReplyConfig", null, "http://127.0.0.1:${slowServer.address.port}", null)
      // renew returns t9, the newer token stored during the call, instead of the server's t2, and
      // keeps s1.9.r because generation 9 is newer than 2.
      assertEquals("t9", AuthSessionStorage.renew(app, "s1"))
      assertEquals("s1.9.r", JSONObject(AuthSessionStorage.read(app)!!).getString("refreshToken"))
    } finally {
      slowServer.stop(0)
    }
  }
}
