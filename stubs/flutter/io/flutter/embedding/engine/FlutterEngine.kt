// Stands in for the Flutter embedding, which no registry here serves: an engine whose renderer
// hands out real Surfaces and whose messenger keeps each channel's handler under its name.
package io.flutter.embedding.engine

import android.graphics.SurfaceTexture
import android.view.Surface
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class FlutterRenderer : TextureRegistry {
    private var lastId = 0L

    /** Live producers by id, so that a test can play the host's part. */
    val producers = HashMap<Long, Producer>()

    override fun createSurfaceProducer(): Producer = Producer(++lastId).also { producers[it.id()] = it }

    inner class Producer(private val id: Long) : TextureRegistry.SurfaceProducer {
        private var texture = SurfaceTexture(0)
        private var callback: TextureRegistry.SurfaceProducer.Callback? = null
        private var width = 1
        private var height = 1
        override var surface = Surface(texture)
            private set

        override fun id() = id

        override fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
            texture.setDefaultBufferSize(width, height)
        }

        override fun setCallback(callback: TextureRegistry.SurfaceProducer.Callback?) {
            this.callback = callback
        }

        override fun release() {
            surface.release()
            texture.release()
            producers.remove(id)
        }

        /** The host takes the Surface away, as when the app goes to the background. */
        fun cleanup() {
            callback?.onSurfaceCleanup()
            surface.release()
            texture.release()
        }

        /** The host hands a new Surface of the same size back. */
        fun restore() {
            texture = SurfaceTexture(0)
            setSize(width, height)
            surface = Surface(texture)
            callback?.onSurfaceAvailable()
        }
    }
}
