/*
 * Keeps the auth session JSON in private shared preferences, encrypted with an AES-GCM key held in
 * the Android Keystore, and refreshes it over HTTP. write refuses to replace a session with an
 * older refresh-token generation of the same session. renew marks a request id under the lock,
 * calls the refresh endpoint outside it, then merges the answer under the lock again. All locks
 * use this object's reentrant monitor, so write can call read and renew can call write.
 */
package app.calnorel.chatnotifications

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

internal object AuthSessionStorage {
    private const val alias = "CalnorelAuthSession.v1"
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("CalnorelAuthSession", Context.MODE_PRIVATE)
    /**
     * Each access loads the keystore and returns the key stored under alias. It generates a new
     * GCM no-padding AES key only when none exists.
     */
    private val key: SecretKey
        get() {
            KeyStore.getInstance("AndroidKeyStore").run {
                load(null)
                (getKey(alias, null) as? SecretKey)?.let { return it }
            }
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build(),
                )
                generateKey()
            }
        }

    @Synchronized
    fun read(context: Context): String? {
        val encoded = prefs(context).getString("encrypted_session", null) ?: return null
        return try {
            // The stored value is a Base64 IV, a dot, then Base64 ciphertext. A missing dot, bad
            // Base64, wrong key or failed tag check all reach the catch, which wipes the file and
            // returns null. check throws if the wipe is not committed.
            val parts = encoded.split(".")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
            String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (_: Exception) {
            check(prefs(context).edit().clear().commit())
            null
        }
    }

    /**
     * The second dot-separated part of refreshToken is read as a number, so "a.7.b" gives 7. A
     * missing or non-numeric part gives -1.
     */
    private fun generation(value: JSONObject): Int =
        value.optString("refreshToken").split(".").getOrNull(1)?.toIntOrNull() ?: -1

    @Synchronized
    fun write(context: Context, serialized: String?) {
        // Every write, including a clear, first removes the plaintext token from ReplyConfig's
        // preferences.
        check(
            context.getSharedPreferences(ReplyConfig.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().remove(ReplyConfig.KEY_TOKEN).commit(),
        )
        if (serialized == null) {
            check(prefs(context).edit().clear().commit())
            return
        }
        val incoming = JSONObject(serialized)
        val existing = read(context)?.let(::JSONObject)
        // An incoming value is dropped only when both values have the same non-empty sessionId and
        // the stored generation is strictly higher. Stored 5 against incoming 4 is ignored, while
        // equal generations overwrite.
        if (existing != null && existing.optString("sessionId").isNotEmpty() &&
            existing.optString("sessionId") == incoming.optString("sessionId") &&
            generation(existing) > generation(incoming)
        ) {
            return
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher creates a new one. It is read back from cipher.iv and
        // saved before the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val nonce = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val encrypted = Base64.encodeToString(cipher.doFinal(serialized.toByteArray()), Base64.NO_WRAP)
        check(prefs(context).edit().putString("encrypted_session", "$nonce.$encrypted").commit())
    }

    fun token(context: Context): String? =
        read(context)?.let { JSONObject(it).optString("token").takeIf(String::isNotEmpty) }

    fun sessionId(context: Context): String? =
        read(context)?.let { JSONObject(it).optString("sessionId").takeIf(String::isNotEmpty) }

    fun renew(context: Context, expectedSessionId: String): String? {
        val apiBase = ReplyConfig.readApiBase(context)?.trimEnd('/') ?: return null
        val session = synchronized(this) {
            val session = read(context)?.let(::JSONObject) ?: return null
            if (session.optString("sessionId") != expectedSessionId) return null
            if (session.optString("refreshToken").isEmpty()) return null
            // The request id is created once and saved, so a retry sends the same id until a merge
            // removes it.
            if (session.optString("pendingRequestId").isEmpty()) {
                session.put("pendingRequestId", UUID.randomUUID().toString())
            }
            write(context, session.toString())
            session
        }
        // The call runs outside the lock, so other reads and writes are not blocked during the
        // 4-second connect and read timeouts.
        val connection = URL("$apiBase/v1/auth/refresh").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.connectTimeout = 4_000
        connection.readTimeout = 4_000
        connection.setRequestProperty("Content-Type", "application/json")
        try {
            val body = JSONObject().put("refreshToken", session.getString("refreshToken"))
                .put("requestId", session.getString("pendingRequestId"))
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            if (status !in 200..299) return null
            val fresh = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            synchronized(this) {
                val current = read(context)?.let(::JSONObject) ?: return null
                if (current.optString("sessionId") != session.optString("sessionId")) return null
                // The session is read again because it may have changed during the call. fresh.get
                // throws if any of the five fields is missing.
                if (generation(fresh) >= generation(current)) {
                    listOf("token", "refreshToken", "sessionId", "sessionExpiresAt", "accessExpiresIn")
                        .forEach { current.put(it, fresh.get(it)) }
                    current.remove("pendingRequestId")
                    write(context, current.toString())
                }
                // The stored token is returned even when an older answer was not merged.
                return token(context)
            }
        } finally {
            connection.disconnect()
        }
    }
}
