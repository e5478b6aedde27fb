/*
 * Stand-in for Expo's module DSL (expo-modules-core): a module names itself, its events and its
 * functions; the host (com.facebook.react.ReactHost) creates it, hands it its AppContext, runs
 * OnCreate and calls its functions by name as the JS side would. Only the members the app uses.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext
  internal val definitionData: ModuleDefinitionData by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.host.emit(definitionData.name, name, body)
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionComponent>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
)

/** A function the JS side can call: its argument types (a Promise last when it takes one). */
class FunctionComponent(
  val isAsync: Boolean,
  val argumentTypes: List<Class<*>>,
  val body: (Array<Any?>) -> Any?,
) {
  var queue: Queues = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): FunctionComponent = apply { this.queue = queue }
}

/*
 * A lambda without parameters fits both the () and the (P0) forms; the one-argument forms take the
 * lower priority so that such a lambda is a function without arguments, as in Expo.
 */
@Suppress("FunctionName", "UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, FunctionComponent>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun add(name: String, isAsync: Boolean, types: List<Class<*>>, body: (Array<Any?>) -> Any?) =
    FunctionComponent(isAsync, types, body).also { functions[name] = it }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    add(name, false, emptyList()) { body() }

  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, false, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(name, true, emptyList()) { body() }

  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, true, listOf(P0::class.java, P1::class.java, P2::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  fun build() = ModuleDefinitionData(name, events, functions, onCreate, onDestroy)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
