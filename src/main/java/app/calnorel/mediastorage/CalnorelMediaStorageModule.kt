/*
 * Exposes an Expo native module whose requestAccess asks for storage write permission only below
 * Android 10, and whose save hands a source URI, filename and media type to exportDownloadedMedia.
 */
package app.calnorel.mediastorage

import android.Manifest
import android.os.Build
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CalnorelMediaStorageModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CalnorelMediaStorage")

    AsyncFunction("requestAccess") { promise: Promise ->
      // Scoped storage makes the write permission unnecessary from Android 10 on
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        promise.resolve(mapOf("granted" to true))
      } else {
        // The permissions manager settles the promise itself, so nothing is resolved in this
        // branch.
        Permissions.askForPermissionsWithPermissionsManager(
          appContext.permissions,
          promise,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
      }
    }

    // With no React context attached, the thrown exception rejects the call before any export
    // begins.
    AsyncFunction("save") { sourceUri: String, filename: String, mediaType: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("Photo saving is unavailable")

      exportDownloadedMedia(context, sourceUri, filename, mediaType)
    }
  }
}
