// Stand-in for the camera library's surface output, holding its close future's completer.
package androidx.camera.core.processing

import androidx.concurrent.futures.CallbackToFutureAdapter

class SurfaceOutputImpl {
    var closeFutureCompleter: CallbackToFutureAdapter.Completer? = null
}
