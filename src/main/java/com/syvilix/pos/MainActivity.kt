package com.syvilix.pos

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The app's one screen: the shop's web point of sale in a WebView, with the printer bridge that
 * the page calls as window.SyvilixPrinter.
 */
class MainActivity : Activity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The page's own navigation stays in the app instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(SyvilixPrinter(this), SyvilixPrinter.BRIDGE_NAME)
        setContentView(webView)
        // The runtime permissions that SyvilixPrinter.canUseBluetooth checks
        requestPermissions(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            },
            0,
        )
        webView.loadUrl(POS_URL)
    }

    companion object {
        const val POS_URL = "https://pos.syvilix.com/"
    }
}
