// Stands in for the Flutter embedding, which no registry here serves: only the members that
// osmium_mobile calls.
package io.flutter.view

import android.view.Surface

interface TextureRegistry {
    fun createSurfaceProducer(): SurfaceProducer

    interface SurfaceProducer {
        val surface: Surface

        fun id(): Long

        fun setSize(width: Int, height: Int)

        fun setCallback(callback: Callback?)

        fun release()

        interface Callback {
            fun onSurfaceAvailable()

            fun onSurfaceCleanup()
        }
    }
}
