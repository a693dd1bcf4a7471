// Stands in for the Flutter embedding, which no registry here serves.
package io.flutter.plugin.common

/**
 * Result here lacks the error method that Flutter's MethodChannel.Result has.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }
}

class MethodCall(val method: String, private val arguments: Map<String, Any>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
