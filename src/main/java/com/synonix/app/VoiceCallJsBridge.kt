package com.synonix.app

import android.content.Intent
import android.media.AudioManager
import android.webkit.JavascriptInterface
import com.synonix.app.data.serverUrl
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The "NativeCall" object of the call engine page. The page reads the call's setup from it, and
 * reports each change of the call's state back, which the activity then shows.
 */
class VoiceCallJsBridge(private val activity: VoiceCallActivity) {
    /**
     * The setup as JSON: the API origin and token the page signals through, the account to call
     * (blank when answering), the call id (blank for a new call) and whether to answer at once.
     */
    @JavascriptInterface
    fun setup(): String = JSONObject()
        .put("origin", serverUrl(VoiceCalls.ORIGIN))
        .put("token", activity.token)
        .put("peer", activity.intent.getStringExtra("peer").orEmpty())
        .put("callId", activity.callId)
        .put("accept", activity.intent.getBooleanExtra("accept", false))
        .toString()

    /**
     * The call's state (preparing, incoming, connecting, active, reconnecting or ended), the id
     * of the call once the page has one, and the line to show. The page calls this on its own
     * thread, so the change is applied on the main thread.
     */
    @JavascriptInterface
    fun state(state: String, callId: String, text: String) {
        activity.jobs.launch {
            if (activity.state == "ended") return@launch
            if (callId.isNotBlank()) {
                activity.callId = callId
                VoiceCalls.activeId = callId
            }
            activity.state = state
            activity.text = text
            when (state) {
                "connecting", "active", "reconnecting" -> if (activity.audio.mode != AudioManager.MODE_IN_COMMUNICATION) {
                    // Audio is routed for a call once, when media starts; the service keeps the
                    // microphone while the app is in the background.
                    activity.audio.mode = AudioManager.MODE_IN_COMMUNICATION
                    activity.audio.isSpeakerphoneOn = activity.speaker
                    activity.startForegroundService(Intent(activity, VoiceCallService::class.java))
                }
                "ended" -> activity.stopAudio()
            }
            if (state == "active" && activity.connectedAt == 0L) activity.connectedAt = System.currentTimeMillis()
        }
    }
}
