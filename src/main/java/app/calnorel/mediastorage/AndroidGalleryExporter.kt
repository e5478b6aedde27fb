/*
 * Copies a downloaded chat photo from the app's cache into the shared Pictures/Calnorel folder and
 * returns the new item's URI as a string. First it limits the source path to cached media files
 * and the name to a fixed pattern. The file's first 64 bytes then choose the MIME type, the
 * extension and the GIF or Images subfolder. On Android Q and later the copy goes through
 * MediaStore behind a pending flag; older releases need WRITE_EXTERNAL_STORAGE, write the file
 * directly and ask the media scanner to index it.
 */
package app.calnorel.mediastorage

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream

fun exportDownloadedMedia(
    context: Context,
    uri: String,
    filename: String,
    requestedKind: String,
): String {
    // Canonicalizing resolves ".." segments before the prefix check below, so a path such as
    // cache/../x cannot pass it.
    val source = Uri.parse(uri).path.orEmpty().let(::File).canonicalFile
    // The trailing separator stops a sibling directory whose name merely starts with the cache
    // path from matching.
    val mediaRoot = context.cacheDir.canonicalPath + File.separator
    require(uri.startsWith("file://") &&
        source.path.startsWith(mediaRoot) &&
        "/calnorel-media/" in source.path &&
        source.name.endsWith(".media") &&
        source.isFile
    ) { "Only a downloaded chat photo can be saved" }
    // Only the fixed prefix plus 64 lowercase hex digits passes, so the name can never hold a path
    // separator.
    require(filename.matches(Regex("hangllo-[a-f0-9]{64}"))) {
        "Invalid photo name"
    }
    val buffer = ByteArray(64)
    // One read may return fewer than 64 bytes, or -1 for an empty file, so count guards every
    // signature test below.
    val count = FileInputStream(source).use { input -> input.read(buffer) }
    // A negative count is clamped to zero, so an empty file gives an empty header and ends in the
    // unsupported-format error. ISO-8859-1 maps each byte to one char, keeping header indices
    // equal to buffer indices.
    val header = String(buffer, 0, if (count > 0) count else 0, Charsets.ISO_8859_1)
    // Detect the image type from the file's leading magic bytes.
    val (mime, extension) = when {
        count >= 3 &&
            buffer[0] == 0xFF.toByte() &&
            buffer[1] == 0xD8.toByte() &&
            buffer[2] == 0xFF.toByte() -> "image/jpeg" to "jpg"

        count >= 8 && buffer.take(8).toByteArray().contentEquals(
            byteArrayOf(
                0x89.toByte(),
                0x50,
                0x4E,
                0x47,
                0x0D,
                0x0A,
                0x1A,
                0x0A,
            ),
        ) -> "image/png" to "png"

        header.startsWith("GIF87a") || header.startsWith("GIF89a") ->
            "image/gif" to "gif"

        // The count of at least 12 keeps substring(8, 12) in range.
        count >= 12 &&
            header.startsWith("RIFF") &&
            header.substring(8, 12) == "WEBP" -> "image/webp" to "webp"

        else -> throw IllegalArgumentException("This photo format cannot be saved")
    }
    // A VP8X chunk with the animation flag set marks an animated WebP.
    val animated = extension == "webp" &&
        count > 20 &&
        header.substring(12, 16) == "VP8X" &&
        (buffer[20].toInt() and 0x02) != 0
    // A requested kind of "gif" forces the GIF folder even when the bytes show another format,
    // while the MIME type and extension still follow the bytes.
    val folder = if (extension == "gif" || animated || requestedKind == "gif") {
        "GIF"
    } else {
        "Images"
    }
    val name = "$filename.$extension"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Calnorel/$folder/")
            // The row stays hidden from other apps until the update after the copy sets the flag
            // back to 0.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val saved = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Could not create saved photo")
        try {
            resolver.openOutputStream(saved)?.use { output ->
                FileInputStream(source).use { input -> input.copyTo(output) }
            } ?: throw IllegalStateException("Could not write saved photo")
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(saved, values, null, null)
            return saved.toString()
        } catch (error: Throwable) {
            // Any failure, whether in the write or the update, deletes the partly written row
            // before rethrowing.
            resolver.delete(saved, null, null)
            throw error
        }
    }
    if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        throw SecurityException("Photo saving permission is required")
    }
    val pictures = File(
        Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES,
        ),
        "Calnorel/$folder",
    )
    check(pictures.isDirectory || pictures.mkdirs()) {
        "Could not create Calnorel folder"
    }
    val target = File(pictures, name)
    // A repeated export with the same name replaces the earlier file instead of failing.
    source.copyTo(target, overwrite = true)
    // The scan runs asynchronously with no callback, so the caller may get the URI before the
    // gallery lists the file.
    MediaScannerConnection.scanFile(
        context,
        arrayOf(target.path),
        arrayOf(mime),
        null,
    )
    // Older releases return a file URI, while Q and later return the content URI created by
    // insert.
    return Uri.fromFile(target).toString()
}
