/* Stand-in for Expo's Promise: what an AsyncFunction settles for the JS side. */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
