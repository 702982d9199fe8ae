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
    override fun onReceive(c: Context, i: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns; finish() in the finally
        // releases it even if the token lookup throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val t = VoiceCalls.token(c)
                // A blank token skips the request and request failures are swallowed, so
                // notification 702 is still cancelled.
                if (t.isNotBlank()) runCatching {
                    liveApiRequest("webrtc/calls", t, JSONObject().put("id", i.getStringExtra("callId")).put("action", "reject"))
                }
                c.getSystemService(NotificationManager::class.java)!!.cancel(702)
            } finally {
                pending.finish()
            }
        }
    }
}
