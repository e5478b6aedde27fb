/*
 * Stand-in for expo-notifications' FirebaseMessagingService. Expo's own handling of a push is not
 * part of this app, so it only logs what it is handed.
 */
package expo.modules.notifications.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    Log.i("ExpoNotifications", "push handled by Expo (data keys = ${remoteMessage.data.keys})")
  }
}
