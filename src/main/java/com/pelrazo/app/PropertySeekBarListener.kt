/*
 * Converts user seek bar moves into a scene property value, shows it with one decimal and hands it
 * to the activity under the given key.
 */
package com.pelrazo.app

import android.widget.SeekBar
import android.widget.TextView

private class PropertySeekBarListener(
    private val minVal: Double,
    private val valueLabel: TextView,
    private val activity: LandscapeWebActivity,
    private val key: String
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set from code is ignored, so only user drags push values.
        if (fromUser) {
            // Each step is 0.1: with minVal 1.0, progress 25 gives 3.5.
            val newVal = minVal + progress / 10.0
            valueLabel.text = String.format("%.1f", newVal)
            activity.updateMpkgBgSceneProperty(key, newVal)
        }
    }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {}
}
