// Stands in for Flutter's embedding (io.flutter.plugin.common), which no registry serves here:
// only what the plugin calls. The messenger keeps each channel's handler by channel name, so that
// the host (the example, the tests) sends method calls and listens on event channels through it.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments other than a map give null here, whereas Flutter's MethodCall throws
     * ClassCastException (it also reads JSONObject).
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.methodHandlers[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has notImplemented.
     */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }
}
