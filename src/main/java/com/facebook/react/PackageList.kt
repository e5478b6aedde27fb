/*
 * The app's package list, as React Native's and Expo's autolinking generate it in a Gradle
 * build: Expo's package with the app's five modules.
 */
package com.facebook.react

import android.app.Application
import app.calnorel.chatnotifications.ChatNotificationsModule
import app.calnorel.composerinput.ComposerInputModule
import app.calnorel.mediastorage.CalnorelMediaStorageModule
import app.calnorel.splashtheme.SplashThemeModule
import app.calnorel.whatsappotp.WhatsAppOtpModule
import expo.modules.ExpoModulesPackage

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: ArrayList<ReactPackage> = arrayListOf(
    ExpoModulesPackage(
      listOf(
        ChatNotificationsModule::class.java,
        ComposerInputModule::class.java,
        CalnorelMediaStorageModule::class.java,
        SplashThemeModule::class.java,
        WhatsAppOtpModule::class.java,
      ),
    ),
  )
}
