/*
 * Mirrors a WebView's JavaScript console into Android's log at a matching priority and answers
 * alert and confirm dialogs without showing them. Error, warning and debug keep their level; every
 * other level is logged as info. Dialogs are logged and confirmed at once, so page scripts never
 * wait on the user.
 */
package com.pelrazo.app

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

private class HaoWebDownloadChromeClient : WebChromeClient() {
    override fun onConsoleMessage(cm: ConsoleMessage?): Boolean {
        // A null message goes straight to default handling.
        cm ?: return super.onConsoleMessage(cm)
        val level = when (cm.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
            ConsoleMessage.MessageLevel.WARNING -> Log.WARN
            ConsoleMessage.MessageLevel.DEBUG -> Log.DEBUG
            else -> Log.INFO
        }
        Log.println(level, "LandscapeWebActivity", "HaoJS: ${cm.message()} (source: ${cm.sourceId()}:${cm.lineNumber()})")
        return super.onConsoleMessage(cm)
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        Log.i("LandscapeWebActivity", "HaoJS alert: $message")
        result?.confirm()
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        Log.i("LandscapeWebActivity", "HaoJS confirm: $message")
        // Confirming makes the page's confirm() return true.
        result?.confirm()
        return true
    }
}
