package app.calnorel.mediastorage

import android.Manifest
import android.content.ContentUris
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.calnorel.R
import app.calnorel.app
import app.calnorel.js
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaStorageTest {
  /**
   * The base name is "hangllo-" followed by 64 characters; save appends the extension to it.
   */
  private val name = "hangllo-" + "ab12".repeat(16)
  private val png get() = app.resources.openRawResource(R.drawable.splash_logo_rose).use { it.readBytes() }

  /** A photo as the JS side downloads it into the media cache. */
  private fun downloaded(bytes: ByteArray, folder: String = "calnorel-media") =
    File(app.cacheDir, "$folder/${System.nanoTime()}.media").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

  private fun save(file: File, filename: String = name, kind: String = "photo") =
    js("CalnorelMediaStorage", "save", "file://${file.path}", filename, kind) as String

  private fun androidVersion(sdk: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  /**
   * js() throws ExecutionException, and the module's rejection message sits two causes below it.
   */
  private fun rejection(call: () -> Any?) = assertThrows(ExecutionException::class.java) { call() }.cause!!.cause!!.message

  @Test
  fun requestAccessIsGrantedFromAndroid10() {
    // At the configured SDK level access is granted without asking for a permission.
    assertEquals(mapOf("granted" to true), js("CalnorelMediaStorage", "requestAccess"))
  }

  @Test
  fun requestAccessOnAndroid9AsksThePermissionsManager() {
    androidVersion(28)
    assertEquals(false, (js("CalnorelMediaStorage", "requestAccess") as Map<*, *>)["granted"])
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    assertEquals(true, (js("CalnorelMediaStorage", "requestAccess") as Map<*, *>)["granted"])
  }

  @Test
  fun savePutsADownloadedPhotoInTheGallery() {
    val resolver = shadowOf(app.contentResolver)
    // The resolver is primed to accept writes at Images row 1, so save is expected to return this
    // URI.
    val saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
    val written = ByteArrayOutputStream()
    resolver.registerOutputStream(saved, written)
    assertEquals(saved.toString(), save(downloaded(png)))
    val values = resolver.insertStatements.single().contentValues
    assertEquals("$name.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
    assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
    assertEquals("Pictures/Calnorel/Images/", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    assertTrue(written.toByteArray().contentEquals(png))
    // After the bytes are written, an update sets IS_PENDING to 0.
    assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
  }

  @Test
  fun saveRules() {
    val resolver = shadowOf(app.contentResolver)
    val gif = "GIF89a".toByteArray() + ByteArray(10)
    val animatedWebp = "RIFF\u0000\u0000\u0000\u0000WEBPVP8X".toByteArray() + byteArrayOf(0, 0, 0, 0, 0x02, 0, 0, 0)
    val stillWebp = "RIFF\u0000\u0000\u0000\u0000WEBPVP8 ".toByteArray() + ByteArray(10)
    // The folder follows the content or the requested kind: GIF bytes, the VP8X WebP header and a
    // PNG saved as kind "gif" all go to GIF, while a plain VP8 WebP goes to Images.
    for ((bytes, kind, folder) in listOf(
      Triple(gif, "photo", "GIF"), Triple(animatedWebp, "photo", "GIF"), Triple(png, "gif", "GIF"), Triple(stillWebp, "photo", "Images"),
    )) {
      save(downloaded(bytes), kind = kind)
      assertEquals("Pictures/Calnorel/$folder/", resolver.insertStatements.last().contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    }
    // A file outside calnorel-media is refused even though its bytes are a valid PNG.
    assertEquals("Only a downloaded chat photo can be saved", rejection { save(downloaded(png, "elsewhere")) })
    // A name containing a path segment is refused.
    assertEquals("Invalid photo name", rejection { save(downloaded(png), filename = "../$name") })
    // Bytes starting with "BM" match no accepted format.
    assertEquals("This photo format cannot be saved", rejection { save(downloaded("BM not a photo".toByteArray())) })

    // Android 9 writes the file itself once the permission is granted.
    androidVersion(28)
    assertEquals("Photo saving permission is required", rejection { save(downloaded(png)) })
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Calnorel/Images/$name.png")
    assertEquals("file://${target.path}", save(downloaded(png)))
    assertTrue(target.readBytes().contentEquals(png))
  }
}
