// Stand-in for the Flutter engine: method channels by name, and the reply a call gets.
package io.flutter.embedding.engine

class FlutterEngine {
    private val handlers = HashMap<String, J2.n>()

    fun setMethodCallHandler(channel: String, handler: J2.n) {
        handlers[channel] = handler
    }

    /** The Dart side's call: hands method and arguments to the channel's handler and returns its reply. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>?): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: throw IllegalStateException("No handler on channel $channel")
        handler.h(A0.t_2(method, arguments), reply)
        return reply
    }
}

/** What the Dart side receives: a success value, an error, or not implemented. */
class Reply : I2.r_2 {
    var success: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun d(result: Any?) {
        success = result
    }

    override fun a(code: String, message: String?, details: Any?) {
        errorCode = code
        errorMessage = message
    }

    override fun b() {
        notImplemented = true
    }

    override fun toString(): String = when {
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "success: $success"
    }
}
