/*
 * Stand-in for React Native's ReactHost and for the JS side that talks to it. The host creates
 * the modules of its packages, gives each its AppContext and runs OnCreate. The JS side calls a
 * module's function by name with arguments (a returned value resolves, a throw rejects, MAIN-queue
 * functions run on the main looper) and listens to the modules' events.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CompletableFuture

class ReactHost(context: Context, packages: List<ReactPackage>) {
  val reactContext = ReactContext(context)
  var componentName: String? = null
    private set
  val modules: List<Module> = packages.flatMap { it.createModules() }
  private val listeners = mutableMapOf<String, MutableList<(Map<String, Any?>) -> Unit>>()

  init {
    val appContext = AppContext(this)
    modules.forEach { module ->
      module.appContext = appContext
      module.definitionData.onCreate?.invoke()
    }
  }

  fun start(componentName: String) {
    this.componentName = componentName
  }

  fun onHostResume(activity: Activity) {
    reactContext.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  /** Tears the modules down as a reload does: each runs OnDestroy. */
  fun destroy() = modules.forEach { it.definitionData.onDestroy?.invoke() }

  /** What a JS call settles to: the resolved value, or the rejection's code and message. */
  class Result : Promise {
    val settled = CompletableFuture<Any?>()
    override fun resolve(value: Any?) { settled.complete(value) }
    override fun reject(code: String, message: String?, cause: Throwable?) {
      settled.completeExceptionally(IllegalStateException("$code: $message", cause))
    }
  }

  fun call(moduleName: String, functionName: String, vararg args: Any?): Result {
    val module = modules.first { it.definitionData.name == moduleName }
    val function = checkNotNull(module.definitionData.functions[functionName]) { "$moduleName.$functionName" }
    val result = Result()
    val takesPromise = function.argumentTypes.lastOrNull() == Promise::class.java
    val arguments = args.zip(function.argumentTypes) { value, type -> convert(value, type) } +
      (if (takesPromise) listOf(result) else emptyList())
    val run = Runnable {
      try {
        val value = function.body(arguments.toTypedArray())
        if (!takesPromise) result.resolve(value)
      } catch (error: Throwable) {
        result.reject("ERR_FUNCTION_CALL", error.message, error)
      }
    }
    if (function.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(run)
    } else {
      run.run()
    }
    return result
  }

  /** JS numbers arrive as doubles; a typed argument takes them in its own type. */
  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value is Number && type == Int::class.javaObjectType -> value.toInt()
    value is Number && type == Long::class.javaObjectType -> value.toLong()
    else -> value
  }

  fun addListener(moduleName: String, eventName: String, listener: (Map<String, Any?>) -> Unit) {
    listeners.getOrPut("$moduleName.$eventName") { mutableListOf() } += listener
  }

  fun emit(moduleName: String, eventName: String, body: Map<String, Any?>) {
    listeners["$moduleName.$eventName"]?.toList()?.forEach { it(body) }
  }
}
