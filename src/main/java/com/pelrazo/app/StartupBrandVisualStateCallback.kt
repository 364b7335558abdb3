/*
 * When the WebView reports its visual state is drawn, makes the activity's window background
 * transparent.
 */
package com.pelrazo.app

import android.webkit.WebView

private class StartupBrandVisualStateCallback(
    private val activity: LandscapeWebActivity
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        // A finishing or destroyed activity is left untouched.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.window.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
