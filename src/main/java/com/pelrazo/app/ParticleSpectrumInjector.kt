/*
 * Resamples the player's FFT bands to 64 values and pushes them into the page as a
 * window.__feedAudio call, building the script in a reused StringBuilder and evaluating it on the
 * UI thread. Each run reschedules itself on particleSpectrumHandler.
 */
package com.pelrazo.app

import android.util.Log
import com.pelrazo.app.player.api.IMusicPlayer
import org.koin.core.context.GlobalContext
import java.util.Locale

private class ParticleSpectrumInjector(private val sb: StringBuilder, private val activity: LandscapeWebActivity) : Runnable {
    override fun run() {
        try {
            val player = GlobalContext.get().scopeRegistry.rootScope.get<IMusicPlayer>()
            val fftBands = player.fftProcessor.getBands().value
            if (fftBands != null && fftBands.isNotEmpty()) {
                val actualBands = fftBands.size
                // 将实际频段线性插值为 64 个输出值
                val targetBands = 64
                // Clears text left from the previous run.
                sb.setLength(0)
                sb.append("(window.__feedAudio&&window.__feedAudio([")
                for (i in 0 until targetBands) {
                    if (i > 0) sb.append(',')
                    // With 16 bands, i 21 gives pos 5.0 and i 63 gives 15.0.
                    val pos = i.toFloat() / (targetBands - 1) * (actualBands - 1)
                    val lo = pos.toInt()
                    val frac = pos - lo
                    val hi = lo + 1
                    // At the last position hi would be out of range, so the final band is used
                    // directly.
                    val v = if (hi < actualBands) fftBands[lo] * (1f - frac) + fftBands[hi] * frac else fftBands[lo]
                    // Locale.ROOT keeps the decimal point, so a comma locale cannot split a value in two.
                    sb.append(String.format(Locale.ROOT, "%.4f", v.coerceIn(0f, 1f)))
                }
                sb.append("]));")
                val js = sb.toString()
                activity.runOnUiThread {
                    try {
                        // If webView is not initialized yet, this frame is dropped.
                        val view = try { activity.webView } catch (_: UninitializedPropertyAccessException) { null }
                        if (view != null) {
                            view.evaluateJavascript(js, null)
                        }
                    } catch (e: Exception) {
                        Log.w("LandscapeWebActivity", "[Particle] feedAudio inject failed: ${e.message}")
                    }
                }
            }
        } catch (_: Exception) {}
        // Reschedules even after empty bands or a swallowed error, keeping the loop alive.
        activity.particleSpectrumHandler.postDelayed(this, activity.particleSpectrumIntervalMs)
    }
}
