// Stand-in for the Flutter engine's texture registry: a surface producer backed by a SurfaceTexture.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
    class SurfaceProducer {
        interface Callback

        private val texture = SurfaceTexture(0)
        val surface = Surface(texture)
        private var callback: Callback? = null
        var width = 0
            private set
        var height = 0
            private set

        /**
         * The callback is only stored and never called, unlike Flutter, which notifies it of
         * surface changes.
         */
        fun setCallback(callback: Callback) {
            this.callback = callback
        }

        fun setSize(width: Int, height: Int) {
            texture.setDefaultBufferSize(width, height)
            this.width = width
            this.height = height
        }
    }
}
