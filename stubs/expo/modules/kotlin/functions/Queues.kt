/* Stand-in for Expo's function queues: MAIN runs a function on the main looper. */
package expo.modules.kotlin.functions

enum class Queues { DEFAULT, MAIN }
