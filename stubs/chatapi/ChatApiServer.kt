/*
 * Stand-in for the app's chat API server: a small working replacement on loopback (the JDK's
 * HttpServer on a free port) with what the app calls, POST /v1/messages and POST
 * /v1/auth/refresh, and what a run needs to sign a user in, let an access token lapse, revoke a
 * session or delete an account. Point the app at baseUrl with setReplyConfig.
 */
package chatapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

class ChatApiServer(private val accessSeconds: Int = 900) : AutoCloseable {
  private class Session(val id: String, val userId: String) {
    var generation = 0
    var refreshToken = ""
    /** The 401 code a dead session answers with; null while it lives. */
    var endedWith: String? = null
  }

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val sessions = mutableMapOf<String, Session>()
  /** Every access token issued, with its session and when it lapses. */
  private val tokens = mutableMapOf<String, Pair<Session, Long>>()
  private val deletedUsers = mutableSetOf<String>()
  private val refreshAnswers = mutableMapOf<String, Pair<String, String>>()
  private val stored = mutableListOf<JSONObject>()
  private var refreshes = 0

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
  val messages: List<JSONObject> @Synchronized get() = stored.toList()
  val refreshCount: Int @Synchronized get() = refreshes

  init {
    server.createContext("/v1/messages") { exchange -> answer(exchange) { postMessage(exchange, it) } }
    server.createContext("/v1/auth/refresh") { exchange -> answer(exchange) { refresh(it) } }
    server.start()
  }

  /** Signs a user in and gives the session JSON as the app stores it. */
  @Synchronized
  fun signIn(userId: String): JSONObject {
    val session = Session(UUID.randomUUID().toString(), userId)
    sessions[session.id] = session
    return issue(session).put("user", JSONObject().put("id", userId))
  }

  @Synchronized
  fun lapseAccessTokens(sessionId: String) = tokens.replaceAll { _, (session, lapses) ->
    session to if (session.id == sessionId) 0L else lapses
  }

  @Synchronized
  fun revoke(sessionId: String) { sessions.getValue(sessionId).endedWith = "TOKEN_REVOKED" }

  @Synchronized
  fun deleteAccount(userId: String) { deletedUsers += userId }

  private fun issue(session: Session): JSONObject {
    session.generation += 1
    val token = UUID.randomUUID().toString()
    tokens[token] = session to System.currentTimeMillis() + accessSeconds * 1000L
    session.refreshToken = "${session.id}.${session.generation}.${UUID.randomUUID()}"
    return JSONObject()
      .put("token", token)
      .put("refreshToken", session.refreshToken)
      .put("sessionId", session.id)
      .put("sessionExpiresAt", System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
      .put("accessExpiresIn", accessSeconds)
  }

  private class Refused(val status: Int, val code: String) : Exception(code)

  private fun answer(exchange: HttpExchange, handle: (JSONObject) -> Pair<Int, JSONObject>) {
    val (status, body) = try {
      if (exchange.requestMethod != "POST") throw Refused(405, "METHOD_NOT_ALLOWED")
      val request = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
      synchronized(this) { handle(request) }
    } catch (refused: Refused) {
      refused.status to JSONObject().put("code", refused.code)
    } catch (_: Exception) {
      400 to JSONObject().put("code", "BAD_REQUEST")
    }
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun postMessage(exchange: HttpExchange, request: JSONObject): Pair<Int, JSONObject> {
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val (session, lapses) = tokens[token] ?: throw Refused(401, "TOKEN_INVALID")
    session.endedWith?.let { throw Refused(401, it) }
    if (session.userId in deletedUsers) throw Refused(401, "ACCOUNT_NOT_FOUND")
    if (System.currentTimeMillis() >= lapses) throw Refused(401, "TOKEN_EXPIRED")
    val clientMessageId = request.getString("clientMessageId")
    stored.firstOrNull { it.getString("senderId") == session.userId && it.getString("clientMessageId") == clientMessageId }
      ?.let { return 200 to it }
    val message = JSONObject()
      .put("id", UUID.randomUUID().toString())
      .put("senderId", session.userId)
      .put("contextType", request.getString("contextType"))
      .put("contextId", request.getString("contextId"))
      .put("body", request.getString("body"))
      .put("clientMessageId", clientMessageId)
    stored += message
    return 201 to message
  }

  private fun refresh(request: JSONObject): Pair<Int, JSONObject> {
    refreshes += 1
    val refreshToken = request.getString("refreshToken")
    val requestId = request.getString("requestId")
    refreshAnswers[requestId]?.let { (usedToken, answer) ->
      if (usedToken == refreshToken) return 200 to JSONObject(answer)
    }
    val session = sessions[refreshToken.substringBefore('.')] ?: throw Refused(401, "REFRESH_INVALID")
    session.endedWith?.let { throw Refused(401, it) }
    if (session.userId in deletedUsers) throw Refused(401, "ACCOUNT_NOT_FOUND")
    if (refreshToken != session.refreshToken) {
      // A replaced refresh token presented again ends the whole session.
      session.endedWith = "REFRESH_REUSED"
      throw Refused(401, "REFRESH_REUSED")
    }
    val answer = issue(session)
    refreshAnswers[requestId] = refreshToken to answer.toString()
    return 200 to answer
  }

  override fun close() = server.stop(0)
}
