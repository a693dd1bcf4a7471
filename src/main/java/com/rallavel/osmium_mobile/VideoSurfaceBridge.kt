/*
 * Creates a Flutter texture surface and registers its Android Surface with native code, reporting
 * the resulting handle through onSurfaceHandleChanged. A handle of 0 means no surface is
 * registered. At most one producer and one handle are held at a time, and each new registration
 * releases the previous handle first. The producer callbacks rebind when the surface becomes
 * available and report 0 on cleanup.
 */
package com.rallavel.osmium_mobile

import android.view.Surface
import io.flutter.view.TextureRegistry

class VideoSurfaceBridge(
    private val textureRegistry: TextureRegistry,
    private val onSurfaceHandleChanged: (Long) -> Unit,
) {
    companion object {
        /**
         * Loads the native library when the class is first initialised, before any external call
         * runs.
         */
        init {
            System.loadLibrary("osmium_mobile_engine")
        }
    }

    private var producer: TextureRegistry.SurfaceProducer? = null
    private var boundSurface: Surface? = null
    private var currentSurfaceHandle: Long = 0L

    fun createSurface(width: Int, height: Int): Map<String, Long> {
        // Any previous producer and handle are released first, so only one producer exists at a
        // time.
        destroySurface()

        val prod = textureRegistry.createSurfaceProducer()
        // Sizes below 16 are raised to 16; for example 0 by 720 becomes 16 by 720.
        prod.setSize(width.coerceAtLeast(16), height.coerceAtLeast(16))
        prod.setCallback(
            object : TextureRegistry.SurfaceProducer.Callback {
                override fun onSurfaceAvailable() {
                    rebindSurface(prod)
                }

                override fun onSurfaceCleanup() {
                    releaseNativeHandle()
                    onSurfaceHandleChanged(0L)
                }
            },
        )

        producer = prod
        rebindSurface(prod)

        // surfaceHandleId is 0 if the surface was not yet valid; a later onSurfaceAvailable
        // reports the real handle.
        return mapOf(
            "textureId" to prod.id(),
            "surfaceHandleId" to currentSurfaceHandle,
        )
    }

    fun rebindCurrentSurface(): Long {
        val prod = producer ?: return 0L
        rebindSurface(prod)
        return currentSurfaceHandle
    }

    fun resizeSurface(width: Int, height: Int) {
        val prod = producer ?: return
        prod.setSize(width.coerceAtLeast(16), height.coerceAtLeast(16))
        val surface = prod.surface
        // Rebinds only when the producer returned a different Surface or no handle is registered,
        // so a plain resize keeps the existing handle.
        if (surface.isValid && (surface !== boundSurface || currentSurfaceHandle == 0L)) {
            rebindSurface(prod)
        }
    }

    private fun rebindSurface(prod: TextureRegistry.SurfaceProducer) {
        // The old handle is released even when the new surface turns out to be invalid.
        releaseNativeHandle()
        val surface = prod.surface
        if (!surface.isValid) return

        boundSurface = surface
        currentSurfaceHandle = nativeRegisterSurface(surface)
        onSurfaceHandleChanged(currentSurfaceHandle)
    }

    private fun releaseNativeHandle() {
        val handle = currentSurfaceHandle
        // The fields are cleared before the native call, so the same handle is never unregistered
        // twice.
        currentSurfaceHandle = 0L
        boundSurface = null
        if (handle != 0L) {
            nativeUnregisterSurface(handle)
        }
    }

    fun destroySurface() {
        releaseNativeHandle()
        producer?.release()
        producer = null
    }

    private external fun nativeRegisterSurface(surface: Surface): Long
    private external fun nativeUnregisterSurface(handleId: Long)
}
