/*
 * Checks how ComposerInput handles media that a keyboard inserts into the composer. Once a React
 * tag is enabled, an inserted content URI is copied into cache/keyboard-media, typed by its header
 * bytes and reported through onKeyboardMedia; otherwise it is reported with an error code. insert
 * registers the bytes with the shadow resolver, performs the receive and pops the latest event, so
 * a null result means nothing was reported. Pasted plain text has no URI and is left to the
 * EditText.
 */
package app.calnorel.composerinput

import android.content.ClipData
import android.content.ClipDescription
import android.net.Uri
import android.widget.EditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import app.calnorel.MainActivity
import app.calnorel.R
import app.calnorel.app
import app.calnorel.js
import app.calnorel.withMainActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposerInputTest {
  /**
   * The tag doubles as the EditText id, which is how the module finds the view for a given tag.
   */
  private val tag = 4711
  private val events = mutableListOf<Map<String, Any?>>()

  /** The composer as the renderer makes it: an EditText whose id is its React tag. */
  private fun composer(activity: MainActivity) = EditText(activity).also {
    it.id = tag
    activity.setContentView(it)
    // A listener is added on each call and appends every reported event to the list.
    app.reactHost.addListener("ComposerInput", "onKeyboardMedia") { event -> events += event }
  }

  /** The keyboard inserts [bytes] through a content URI. */
  private fun insert(view: EditText, bytes: ByteArray?, name: String = "insert"): Map<String, Any?>? {
    val uri = Uri.parse("content://keyboard.provider/$name")
    if (bytes != null) shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
    val clip = ClipData(ClipDescription("media", arrayOf("image/*")), ClipData.Item(uri))
    ViewCompat.performReceiveContent(view, ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD).build())
    // Taking the last event leaves the list empty for the next insert.
    return events.removeLastOrNull()
  }

  private fun image(format: String) =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

  /**
   * This resource PNG is 48 by 48, the size the first test expects to be reported.
   */
  private val png get() = app.resources.openRawResource(R.drawable.splash_logo_clay).use { it.readBytes() }

  @Test
  fun keyboardImageIsCopiedTypedAndReported() = withMainActivity { activity ->
    val view = composer(activity)
    // The tag is passed as a Double, the form a JS number takes; keyboardMediaRules passes an Int,
    // and both are accepted.
    js("ComposerInput", "acceptKeyboardMedia", tag.toDouble(), true)
    val event = insert(view, png)!!
    assertEquals(listOf(tag, "image/png", 48, 48, png.size.toLong()), listOf("reactTag", "mimeType", "width", "height", "byteSize").map(event::get))
    val copy = File(Uri.parse(event["uri"] as String).path!!)
    assertEquals(File(app.cacheDir, "keyboard-media"), copy.parentFile)
    assertTrue(copy.name.endsWith(".png") && copy.readBytes().contentEquals(png))
  }

  @Test
  fun keyboardMediaRules() = withMainActivity { activity ->
    val view = composer(activity)
    js("ComposerInput", "acceptKeyboardMedia", tag, true)
    val heads = mapOf(
      "image/gif" to image("gif"),
      "image/jpeg" to image("jpeg"),
      "image/webp" to "RIFF\u0000\u0000\u0000\u0000WEBPVP8 ".toByteArray(),
    )
    val stale = File(app.cacheDir, "keyboard-media/old.png").apply { parentFile!!.mkdirs(); writeText("x") }
    // The file is dated 25 hours back so that it counts as stale and is deleted when new media is
    // copied in.
    stale.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000)
    for ((type, bytes) in heads) assertEquals(type, insert(view, bytes, type)!!["mimeType"])
    assertFalse(stale.exists())
    assertEquals("not_an_image", insert(view, "plain text".toByteArray())!!["error"])
    // One byte over 8 MiB is rejected as too_large.
    assertEquals("too_large", insert(view, ByteArray(8 * 1024 * 1024 + 1))!!["error"])
    assertEquals("unreadable", insert(view, ByteArray(0))!!["error"])
    // Three files remain, one each for the GIF, JPEG and WebP, after the stale file is removed, so
    // failed inserts leave nothing behind.
    assertEquals(3, File(app.cacheDir, "keyboard-media").list()!!.size)
    // Pasted text has no URI and stays with the view.
    ViewCompat.performReceiveContent(
      view,
      ContentInfoCompat.Builder(ClipData.newPlainText("t", "typed"), ContentInfoCompat.SOURCE_CLIPBOARD).build(),
    )
    assertEquals("typed", view.text.toString())
    assertTrue(events.isEmpty())
    // Once removed, the receiver reports nothing.
    js("ComposerInput", "acceptKeyboardMedia", tag, false)
    // After acceptKeyboardMedia with false, inserting even a valid PNG produces no event.
    assertEquals(null, insert(view, png))
  }

  @Test
  fun resetComposerEmptiesTheComposer() = withMainActivity { activity ->
    val view = composer(activity)
    view.setText("draft")
    // The tag arrives as a Double, as from JS, and the composer's text is emptied.
    js("ComposerInput", "resetComposer", tag.toDouble())
    assertEquals("", view.text.toString())
  }
}
