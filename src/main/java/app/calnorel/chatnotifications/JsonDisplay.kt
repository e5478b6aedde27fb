package app.calnorel.chatnotifications

import org.json.JSONObject

/**
 * Reads [key] as a trimmed display string. A missing key, a JSON null and the
 * literal strings "null" and "undefined" all become an empty string.
 */
fun jsonDisplayString(obj: JSONObject, key: String): String {
  if (!obj.has(key) || obj.isNull(key)) return ""
  val value = obj.optString(key).trim()
  // The comparison ignores case, so "NULL" and " Undefined " also become empty.
  return if (value.isEmpty() || value.equals("null", ignoreCase = true) || value.equals("undefined", ignoreCase = true)) {
    ""
  } else {
    value
  }
}
