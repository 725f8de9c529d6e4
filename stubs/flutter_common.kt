// Stand-in for the Flutter engine's method calls, their replies and handlers, and message replies.
package io.flutter.plugin.common

class MethodCall(val method: String?, private val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

/**
 * Flutter's MethodChannel needs a messenger and a name.
 */
class MethodChannel {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}

class BasicMessageChannel {
    interface Reply {
        fun reply(reply: Any?)
    }
}
