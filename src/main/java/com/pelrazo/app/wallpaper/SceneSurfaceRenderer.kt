/*
 * Runs a scene wallpaper on a GLSurfaceView's GL thread by passing the three renderer callbacks to
 * a SceneLib kept on the owning engine. Surface creation builds the library, gets a context id and
 * loads the scene, resize records the surface size and resizes the scene, and each frame updates
 * it. The engine's contextId gates every scene call, so a failed setup makes later callbacks skip
 * scene work. Each callback catches Throwable and logs it instead of letting it reach the GL
 * thread.
 */
package com.pelrazo.app.wallpaper

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import io.wallpaperengine.wrapper.SceneLib
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * GLSurfaceView.Renderer 实现，直接用 SceneLib API。
 * GL 线程生命周期：
 * 1. onSurfaceCreated → initLibrary + initContext + initScene
 * 2. onSurfaceChanged → resizeScene
 * 3. onDrawFrame      → updateScene
 */
class SceneSurfaceRenderer(
    private val engine: LWService.NativeSceneWallpaperEngine
) : GLSurfaceView.Renderer {

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        Log.d("LWService", "SceneRenderer: onSurfaceCreated")
        try {
            val lib = SceneLib()
            lib.initLibrary(engine.context)
            engine.sceneLib = lib
            // A negative id, with -1 as fallback, leaves the scene unloaded.
            engine.contextId = engine.sceneLib?.initContext(engine.context) ?: -1
            Log.d("LWService", "SceneRenderer: contextId=${engine.contextId}")
            if (engine.contextId >= 0) {
                val scenePath = engine.wallpaper.getRealPath(engine.context)
                Log.d("LWService", "SceneRenderer: initScene with $scenePath")
                engine.sceneLib?.initScene(engine.contextId, scenePath)
                engine.sceneLib?.setLogToFileEnabled(false)
                engine.applyDefaultSceneProperties()
                // Set only after the scene load and default properties finish without throwing.
                engine.sceneInitialized = true
            }
        } catch (t: Throwable) {
            Log.e("LWService", "SceneRenderer: onSurfaceCreated failed", t)
            // A setup that failed after the id was obtained must not leave it gating scene calls.
            engine.contextId = -1
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        Log.d("LWService", "SceneRenderer: onSurfaceChanged ${width}x${height}")
        try {
            // The size is stored even when no context exists.
            engine.fullscreenW = width
            engine.fullscreenH = height
            GLES20.glViewport(0, 0, width, height)
            if (engine.contextId >= 0) {
                engine.sceneLib?.resizeScene(engine.contextId, width, height)
            }
        } catch (t: Throwable) {
            Log.e("LWService", "SceneRenderer: onSurfaceChanged failed", t)
        }
    }

    override fun onDrawFrame(gl: GL10?) {
        try {
            if (engine.contextId >= 0) {
                engine.sceneLib?.updateScene(engine.contextId)
            }
        } catch (t: Throwable) {
            Log.e("LWService", "SceneRenderer: onDrawFrame failed", t)
        }
    }
}
