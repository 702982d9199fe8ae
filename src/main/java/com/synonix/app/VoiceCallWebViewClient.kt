package com.synonix.app

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Ends the call when the call engine page itself cannot load. */
class VoiceCallWebViewClient(private val activity: VoiceCallActivity) : WebViewClient() {
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return
        activity.state = "ended"
        activity.text = "无法连接通话服务"
        activity.stopAudio()
    }
}
