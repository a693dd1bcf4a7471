// Stands in for the Flutter embedding, which no registry here serves. There is no Dart side:
// the messenger keeps each channel's handler under its name, and invokeMethod, listen and cancel
// play Dart's part.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, Any>()

    /** Answers what the handler sent to success; notImplemented throws, as it does in Dart. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any>? = null): Any? {
        var answer: Any? = null
        val handler = handlers[channel] as MethodChannel.MethodCallHandler
        handler.onMethodCall(
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    answer = result
                }

                override fun notImplemented() {
                    throw NotImplementedError("$channel: $method")
                }
            },
        )
        return answer
    }

    fun listen(channel: String, events: EventChannel.EventSink) {
        (handlers[channel] as EventChannel.StreamHandler).onListen(null, events)
    }

    fun cancel(channel: String) {
        (handlers[channel] as EventChannel.StreamHandler).onCancel(null)
    }
}
