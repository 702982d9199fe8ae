/*
 * Rejects an incoming voice call from a broadcast: on an IO coroutine it sends a reject action for
 * the intent's call id when a token exists, then cancels notification 702.
 */
package com.synonix.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.synonix.app.ui.liveApiRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class VoiceCallRejectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, and the finally block
        // releases it even if the token lookup or the cancel throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val token = VoiceCalls.token(context)
                // runCatching swallows request errors, so the notification is still cancelled when
                // the server call fails.
                if (token.isNotBlank()) runCatching {
                    liveApiRequest("webrtc/calls", token, JSONObject().put("id", intent.getStringExtra("callId")).put("action", "reject"))
                }
                context.getSystemService(NotificationManager::class.java)!!.cancel(702)
            } finally {
                pending.finish()
            }
        }
    }
}
