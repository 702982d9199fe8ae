/*
 * Runs a voice call screen whose call logic lives in a WebView page, while this activity supplies
 * the UI, the microphone permission, audio routing and cleanup. onCreate saves the current audio
 * settings and refuses to open while a different call id is active. prepare() then gets a token
 * and a readiness config, asks for the microphone if needed, and only then builds the WebView.
 * Buttons drive the page through evaluateJavascript on window.zjCall, and the page can call back
 * through the object registered as NativeCall. hangup() and onDestroy both go through stopAudio()
 * to restore audio and clear VoiceCalls.activeId.
 */
package com.synonix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.synonix.app.data.serverUrl
import com.synonix.app.ui.liveApiFreshRequest
import com.synonix.app.ui.liveApiRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class VoiceCallActivity : ComponentActivity() {
    lateinit var audio: AudioManager
    /**
     * SupervisorJob keeps a failure in the setup coroutine from cancelling the timer loop, and
     * Main.immediate lets both touch views and Compose state directly.
     */
    val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Held as Compose state so that assigning the WebView in prepare() recomposes the screen and
     * attaches it through AndroidView.
     */
    private var web by mutableStateOf<WebView?>(null)
    var callId = ""
    var token = ""
    /**
     * Drives which controls show: "incoming" shows answer, "connecting", "reconnecting" and
     * "active" show mute and speaker, and "ended" turns the red button into a plain exit. Only
     * this file's "ended" writes are shown; the other values must come from code given this
     * activity.
     */
    var state by mutableStateOf("preparing")
    var text by mutableStateOf("正在检查通话服务…")
    private var muted by mutableStateOf(false)
    var speaker by mutableStateOf(false)
    private var seconds by mutableStateOf(0L)
    /**
     * Zero means not yet connected, and the timer leaves seconds alone until it is set.
     */
    var connectedAt = 0L
    private var terminating = false
    /**
     * Captured in onCreate before any change so that stopAudio() can put the device back as it
     * was.
     */
    private var oldMode = AudioManager.MODE_NORMAL
    private var oldSpeaker = false
    /**
     * Guards prepare() against running twice; it is cleared only for the permission round trip.
     */
    private var loaded = false

    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * starts. A grant reruns prepare(); a refusal ends the call with a message.
     */
    private val permission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) prepare() else {
            state = "ended"
            text = "未允许麦克风，无法语音通话"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audio = getSystemService(AudioManager::class.java)!!
        oldMode = audio.mode
        oldSpeaker = audio.isSpeakerphoneOn
        // A missing extra becomes an empty id, which the next check treats like a matching id
        // whenever no other call is active.
        callId = intent.getStringExtra("callId").orEmpty()
        if (VoiceCalls.activeId.isNotBlank() && VoiceCalls.activeId != callId) {
            // Returning before setContent leaves loaded false, so this closed instance never
            // touches the running call's audio.
            finish()
            return
        }
        prepare()
        setContent {
            M3EAppTheme("system") {
                BackHandler {
                    // Back behaves like the red button: it hangs up a live call first, and only a
                    // second press leaves the screen.
                    if (state == "ended") finish() else hangup()
                }
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .systemBarsPadding()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Rounded.Call, null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.height(24.dp))
                        val name = intent.getStringExtra("name").orEmpty()
                        Text(name.ifBlank { "语音通话" }, style = MaterialTheme.typography.headlineSmall)
                        Spacer(Modifier.height(12.dp))
                        Text(text, style = MaterialTheme.typography.bodyLarge)
                        if (state == "active") {
                            Text("%02d:%02d".format(seconds / 60, seconds % 60), style = MaterialTheme.typography.titleLarge)
                        }
                        Spacer(Modifier.height(32.dp))
                        if (state == "incoming") Button(onClick = { web?.evaluateJavascript("window.zjCall.accept()", null) }) { Text("接听") }
                        if (state in listOf("active", "connecting", "reconnecting")) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                // muted is flipped before the string is built, so the page
                                // receives the new value.
                                FilledTonalButton(onClick = { muted = !muted; web?.evaluateJavascript("window.zjCall.mute($muted)", null) }) {
                                    Icon(if (muted) Icons.Rounded.MicOff else Icons.Rounded.Mic, null)
                                    Text(if (muted) "已静音" else "静音")
                                }
                                // Speaker routing is set on the AudioManager directly rather than
                                // through the page.
                                FilledTonalButton(onClick = { speaker = !speaker; audio.isSpeakerphoneOn = speaker }) {
                                    Icon(Icons.Rounded.VolumeUp, null)
                                    Text(if (speaker) "扬声器" else "听筒")
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = { if (state == "ended") finish() else hangup() },
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        ) { Text(if (state == "ended") "返回聊天" else if (state == "incoming") "拒接" else "挂断") }
                        // The call engine WebView is kept attached in a tiny, practically invisible host view.
                        web?.let { view -> AndroidView(factory = { view }, modifier = Modifier.size(1.dp)) }
                    }
                }
            }
        }
    }

    private fun prepare() {
        if (loaded) return
        loaded = true
        jobs.launch {
            runCatching {
                token = VoiceCalls.token(this@VoiceCallActivity)
                if (token.isBlank()) throw IllegalStateException("登录已失效，请重新登录")
                val cfg = liveApiFreshRequest("webrtc/config", token)
                if (!cfg.optBoolean("ready")) throw IllegalStateException(cfg.optString("reason", "通话服务尚未就绪"))
                // A hangup during the network calls above stops setup before a WebView or
                // permission prompt is created.
                if (terminating) return@launch
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // Cleared so that the prepare() called by the permission callback is not
                    // skipped by the guard.
                    loaded = false
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                    return@launch
                }
                val view = WebView(this@VoiceCallActivity)
                web = view
                view.settings.javaScriptEnabled = true
                // Lets the page start call audio without a tap inside the WebView.
                view.settings.mediaPlaybackRequiresUserGesture = false
                view.settings.allowFileAccess = false
                view.settings.allowContentAccess = false
                view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                view.addJavascriptInterface(VoiceCallJsBridge(this@VoiceCallActivity), "NativeCall")
                view.webViewClient = VoiceCallWebViewClient(this@VoiceCallActivity)
                view.webChromeClient = VoiceCallWebChromeClient(this@VoiceCallActivity)
                view.loadUrl(serverUrl("https://voice-test.example/call-engine"))
            }.onFailure { state = "ended"; text = it.message ?: "无法启动语音通话" }
        }
        jobs.launch {
            while (isActive) {
                // Elapsed time is whole seconds since connectedAt; a connection 65 000 ms ago
                // gives 65, shown as 01:05. coerceAtLeast keeps a clock set backwards from giving
                // a negative count.
                if (connectedAt > 0) seconds = ((System.currentTimeMillis() - connectedAt) / 1000).coerceAtLeast(0)
                delay(1_000)
            }
        }
    }

    private fun hangup() {
        // Set first so an in-flight prepare() sees it and stops before building the WebView.
        terminating = true
        // The check on window.zjCall keeps this from raising a script error when the page has not
        // set it up yet.
        web?.evaluateJavascript("window.zjCall && window.zjCall.hangup()", null)
        state = "ended"
        text = "通话已结束"
        // Hanging up does not close the activity; the screen stays on "ended" until the user
        // leaves.
        stopAudio()
    }

    fun stopAudio() {
        stopService(Intent(this, VoiceCallService::class.java))
        audio.mode = oldMode
        audio.isSpeakerphoneOn = oldSpeaker
        VoiceCalls.activeId = ""
    }

    override fun onDestroy() {
        // Uses a separate scope so the end request is not cancelled by jobs.cancel() below;
        // runCatching drops any failure.
        if (callId.isNotBlank() && token.isNotBlank()) CoroutineScope(Dispatchers.IO).launch {
            runCatching { liveApiRequest("webrtc/calls", token, JSONObject().put("id", callId).put("action", "end")) }
        }
        // The bridge is removed before destroy so the page cannot call into an activity that is
        // going away.
        web?.removeJavascriptInterface("NativeCall")
        web?.destroy()
        web = null
        // This runs even if hangup() already did, so audio routing and activeId are reset on every
        // exit path. An activity that has not loaded, such as one closed at once for a different
        // call id, changed none of them and leaves those of the running call alone.
        if (loaded) stopAudio()
        jobs.cancel()
        super.onDestroy()
    }
}
