// Stand-in for the Flutter engine: method channels by name, and the reply a call gets.
package io.flutter.embedding.engine

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class FlutterEngine {
    private val handlers = HashMap<String, MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodCallHandler) {
        handlers[channel] = handler
    }

    /** The Dart side's call: hands method and arguments to the channel's handler and returns its reply. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>?): Reply {
        val reply = Reply()
        // This throws here, while Flutter replies empty, which Dart reports as a missing plugin.
        val handler = handlers[channel] ?: throw IllegalStateException("No handler on channel $channel")
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}

/** What the Dart side receives: a success value, an error, or not implemented. */
class Reply : MethodChannel.Result {
    var success: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        success = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun notImplemented() {
        notImplemented = true
    }

    override fun toString(): String = when {
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "success: $success"
    }
}
