// Stand-in for the camera library's rotation provider.
package androidx.camera.view

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface

class RotationProvider(context: Context) {
    val lock = Any()
    val listeners = ArrayList<(Int) -> Unit>()
    var rotation = -1
    val orientationListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) return
            val newRotation = when (orientation) {
                in 45..134 -> Surface.ROTATION_270
                in 135..224 -> Surface.ROTATION_180
                in 225..314 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            }
            val toNotify = synchronized(lock) {
                if (newRotation == rotation) return
                rotation = newRotation
                listeners.toList()
            }
            // Listeners run here on the calling thread, while CameraX's RotationProvider posts
            // each one to the executor it was added with.
            toNotify.forEach { it(newRotation) }
        }
    }
}
