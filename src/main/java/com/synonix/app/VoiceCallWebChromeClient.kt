package com.synonix.app

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/** Lets the call engine page use the microphone while the app holds RECORD_AUDIO, and nothing else. */
class VoiceCallWebChromeClient(private val activity: VoiceCallActivity) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        if (audio in request.resources && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) request.grant(arrayOf(audio))
        else request.deny()
    }
}
