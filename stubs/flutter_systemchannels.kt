// Stand-in for the Flutter engine's key event channel: the handler told whether the framework handled a key event.
package io.flutter.embedding.engine.systemchannels

class KeyEventChannel {
    fun interface EventResponseHandler {
        fun onFrameworkResponse(isEventHandled: Boolean)
    }
}
