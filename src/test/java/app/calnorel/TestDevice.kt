package app.calnorel

import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.TimeUnit

val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

/**
 * Plays the device at the process's start: its keystore, and the manifest's startup provider,
 * which Robolectric leaves uncreated (a new process has no AppInitializer yet).
 */
fun startDevice() {
  AndroidKeyStoreProvider.install()
  ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
  Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Calls a module's function through the React host as the JS side does; a rejection throws. */
fun js(module: String, function: String, vararg args: Any?): Any? {
  val result = app.reactHost.call(module, function, *args)
  idleMain()
  return result.settled.get(5, TimeUnit.SECONDS)
}

/** Runs [block] with MainActivity started from its launcher intent, then sends the app to the background. */
fun <T> withMainActivity(block: (MainActivity) -> T): T {
  val launcher = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
  val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
  try {
    return block(controller.get())
  } finally {
    controller.pause().stop().destroy()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    check(!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
  }
}

/** Polls until [condition] holds, for work that the app does on its own threads. */
fun awaitTrue(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(20)
  }
}
