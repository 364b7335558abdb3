/*
 * Sends any navigation from a secondary WebView to the activity's main WebView, then destroys the
 * secondary view.
 */
package com.pelrazo.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

private class PopupWebViewClient(private val activity: LandscapeWebActivity, private val targetWebView: WebView) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
        activity.webView.loadUrl(request.url.toString())
        targetWebView.destroy()
        // True stops the secondary view loading the URL itself.
        return true
    }
}
