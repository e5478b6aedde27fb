/*
 * Lets a React Native composer text field accept images inserted from the soft keyboard and report
 * them to JavaScript. JS calls acceptKeyboardMedia to install or remove a content receiver on the
 * EditText found by its react tag. Each received URI flows from receive into deliver, which copies
 * it into a cache subdirectory, checks its magic bytes with sniff, renames it with a matching
 * extension and emits one onKeyboardMedia event carrying either file details or an error code.
 * Both functions run on the UI thread and restart input so the keyboard sees the change.
 */
package app.calnorel.composerinput

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener
import androidx.core.view.ViewCompat
import com.facebook.react.bridge.UiThreadUtil
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID

/**
 * MIME types offered to the keyboard; the file's actual type is decided later by sniff, not by
 * this list.
 */
private val KEYBOARD_MEDIA_TYPES = arrayOf("image/gif", "image/png", "image/webp", "image/jpeg")

/**
 * Copy limit of 8 × 1024 × 1024 = 8,388,608 bytes; a longer stream is abandoned with "too_large".
 */
private const val MAX_COPY_BYTES = 8L * 1024L * 1024L
private const val CACHE_DIR = "keyboard-media"
/**
 * One day in milliseconds (86,400,000); sweep deletes cached files last modified before now minus
 * this.
 */
private const val CACHE_MAX_AGE_MS = 24L * 60L * 60L * 1000L

/**
 * Receives keyboard-inserted media on a single composer `EditText`:
 * copies the content into the cache dir, sniffs the real type, and
 * hands JS the path of the cached file.
 */
class ComposerInputModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("ComposerInput")

    Events("onKeyboardMedia")

    Function("resetComposer") { reactTag: Int ->
      UiThreadUtil.runOnUiThread {
        try {
          val view =
            appContext.findView<View>(reactTag) as? EditText ?: return@runOnUiThread
          view.setText("")
          view.setSelection(0)
          // Re-sync the keyboard's state after the programmatic clear.
          (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.restartInput(view)
        } catch (_: Throwable) {
          // Failures are ignored.
        }
      }
    }

    // Install or remove the receiver.
    Function("acceptKeyboardMedia") { reactTag: Int, enabled: Boolean ->
      UiThreadUtil.runOnUiThread {
        try {
          val view = appContext.findView<View>(reactTag) as? EditText ?: return@runOnUiThread
          if (enabled) {
            // The lambda captures reactTag, so every event from this view identifies the field it
            // came from.
            ViewCompat.setOnReceiveContentListener(
              view,
              KEYBOARD_MEDIA_TYPES,
              OnReceiveContentListener { target, payload ->
                receive(reactTag, target, payload)
              }
            )
          } else {
            // Null types and listener remove any previously installed receiver.
            ViewCompat.setOnReceiveContentListener(view, null, null)
          }
          // Restart input so the IME picks up the changed receiver.
          (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.restartInput(view)
        } catch (_: Throwable) {
        }
      }
    }
  }

  /**
   * Consume the payload items that carry a URI; the rest is returned
   * to be handled by the default path.
   */
  private fun receive(
    reactTag: Int,
    view: View,
    payload: ContentInfoCompat
  ): ContentInfoCompat? {
    // partition splits items with a URI from the remainder; either side is null when it would be
    // empty.
    val (images, rest) = payload.partition { it.uri != null }
    images?.let {
      val clip = it.clip
      for (i in 0 until clip.itemCount) {
        // Each URI item produces its own event, and the copy runs inside this listener call.
        clip.getItemAt(i).uri?.let { uri -> deliver(reactTag, view.context, uri) }
      }
    }
    // Returning null tells the framework the whole payload was consumed.
    return rest
  }

  private fun deliver(reactTag: Int, context: Context, uri: Uri) {
    var failure: String? = null
    try {
      val dir = File(context.cacheDir, CACHE_DIR).apply { mkdirs() }
      // Sweeping before each copy keeps the cache bounded without a separate cleanup job.
      sweep(dir)
      val target = File(dir, UUID.randomUUID().toString())
      var total = 0L
      val stream = context.contentResolver.openInputStream(uri)
      if (stream == null) {
        failure = "unreadable"
      } else {
        stream.use { input ->
          target.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              // total is counted before the limit check, so with an 8,388,609-byte stream the last
              // chunk is never written and the partial file is deleted below.
              total += read
              if (total > MAX_COPY_BYTES) {
                failure = "too_large"
                break
              }
              output.write(buffer, 0, read)
            }
          }
        }
      }
      // An empty copy is never a usable image.
      if (failure == null && total == 0L) {
        failure = "unreadable"
      }
      // Every failure path deletes the file, so only validated images stay in the cache.
      if (failure != null) {
        target.delete()
        sendEvent(
          "onKeyboardMedia",
          mapOf("reactTag" to reactTag, "error" to failure)
        )
        return
      }
      // The sniffed type, not the MIME type the keyboard claimed, decides both the reported
      // mimeType and the extension.
      val type = sniff(target)
      if (type == null) {
        target.delete()
        sendEvent(
          "onKeyboardMedia",
          mapOf("reactTag" to reactTag, "error" to "not_an_image")
        )
        return
      }
      // Normalize the extension to what was actually sniffed.
      val typed = File(dir, "${target.name}.${extensionFor(type)}")
      // The rename stays within the same directory; if it fails the untyped file is removed.
      if (!target.renameTo(typed)) {
        target.delete()
        sendEvent(
          "onKeyboardMedia",
          mapOf("reactTag" to reactTag, "error" to "unreadable")
        )
        return
      }
      // inJustDecodeBounds reads only the header dimensions without allocating pixels.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(typed.absolutePath, bounds)
      sendEvent(
        "onKeyboardMedia",
        mapOf(
          "reactTag" to reactTag,
          "uri" to Uri.fromFile(typed).toString(),
          "mimeType" to type,
          "width" to bounds.outWidth,
          "height" to bounds.outHeight,
          "byteSize" to total
        )
      )
    } catch (_: Throwable) {
      // Any exception, including one from creating or writing the cache file, ends as an
      // "unreadable" error event.
      sendEvent(
        "onKeyboardMedia",
        mapOf("reactTag" to reactTag, "error" to "unreadable")
      )
    }
  }

  /** Sniff the real type from magic bytes; null = not a known image. */
  private fun sniff(file: File): String? {
    val head = ByteArray(12)
    // One read may return fewer than 12 bytes, or -1 for an empty file, which the check below
    // rejects.
    val read = file.inputStream().use { it.read(head) }
    if (read < 4) return null
    fun ascii(from: Int, length: Int) =
      String(head, from, length, Charsets.US_ASCII)
    return when {
      // GIF needs 6 bytes read, PNG 4, JPEG 3, and WebP all 12, with RIFF at offset 0 and WEBP at
      // offset 8.
      read >= 6 && (ascii(0, 6) == "GIF87a" || ascii(0, 6) == "GIF89a") -> "image/gif"
      head[0] == 0x89.toByte() && ascii(1, 3) == "PNG" -> "image/png"
      head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() && head[2] == 0xFF.toByte() ->
        "image/jpeg"
      read >= 12 && ascii(0, 4) == "RIFF" && ascii(8, 4) == "WEBP" -> "image/webp"
      else -> null
    }
  }

  /**
   * The else branch covers image/webp, the only other value sniff returns.
   */
  private fun extensionFor(mimeType: String): String =
    when (mimeType) {
      "image/gif" -> "gif"
      "image/png" -> "png"
      "image/jpeg" -> "jpg"
      else -> "webp"
    }

  /** Bound the cache: drop files older than a day on each insertion. */
  private fun sweep(dir: File) {
    val cutoff = System.currentTimeMillis() - CACHE_MAX_AGE_MS
    dir.listFiles()?.forEach {
      // The delete result is ignored; a file that cannot be removed is tried again on the next
      // sweep.
      if (it.lastModified() < cutoff) it.delete()
    }
  }
}
