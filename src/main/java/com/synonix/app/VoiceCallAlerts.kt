/*
 * Polls the calls endpoint in a background loop and posts a high-priority notification for the
 * first ringing call, with reject and view actions. start and stop are synchronized and share one
 * job, so repeated start calls keep a single loop running. A local seen id makes each ringing call
 * notify once, and the notification is cancelled once no call rings.
 */
package com.synonix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.synonix.app.ui.liveApiFreshRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object VoiceCallAlerts {
    /**
     * Holds the running poll loop. When it is null or inactive, start launches a new loop.
     */
    private var job: Job? = null

    @Synchronized fun start(context: Context) {
        if (job?.isActive == true) return
        val app = context.applicationContext
        job = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Holds the id of the call last notified, or blank when no notification is showing.
            var seen = ""
            while (isActive) {
                runCatching {
                    val token = VoiceCalls.token(app)
                    val prefs = app.getSharedPreferences("message_notification_settings", Context.MODE_PRIVATE)
                    // Both settings default to true, so polling runs until either one is switched
                    // off. A blank token skips the request.
                    if (token.isNotBlank() && prefs.getBoolean("enabled", true) && prefs.getBoolean("background", true)) {
                        val response = liveApiFreshRequest("webrtc/calls", token)
                        val calls = response.optJSONArray("calls")?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
                        val ringing = calls.firstOrNull { it.optString("state") == "ringing" }
                        val id = ringing?.optString("id").orEmpty()
                        if (id.isBlank()) {
                            // Cancels notification 702 only if one was posted, then resets seen so
                            // a later call with the same id can notify again.
                            if (seen.isNotBlank()) app.getSystemService(NotificationManager::class.java)!!.cancel(702)
                            seen = ""
                        } else if (id != seen && VoiceCalls.activeId != id) {
                            val manager = app.getSystemService(NotificationManager::class.java)!!
                            manager.createNotificationChannel(NotificationChannel("synonix_incoming_voice", "语音来电", NotificationManager.IMPORTANCE_HIGH))
                            // Using id.hashCode() as the request code gives each call its own
                            // PendingIntents, and FLAG_UPDATE_CURRENT refreshes their extras.
                            val open = PendingIntent.getActivity(app, id.hashCode(), Intent(app, VoiceCallActivity::class.java).putExtra("callId", id).putExtra("name", ringing!!.optString("peerName")), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                            val reject = PendingIntent.getBroadcast(app, id.hashCode(), Intent(app, VoiceCallRejectReceiver::class.java).putExtra("callId", id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                            // Below API 33 no runtime permission is checked. When permission is
                            // denied, seen stays unchanged, so the next poll tries again.
                            if (ContextCompat.checkSelfPermission(app, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < 33) {
                                manager.notify(702, NotificationCompat.Builder(app, "synonix_incoming_voice").setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle(ringing.optString("peerName") + " 的语音来电").setContentText("点击查看并接听").setContentIntent(open).setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_HIGH).setTimeoutAfter(30_000L).addAction(0, "拒接", reject).addAction(0, "查看来电", open).setAutoCancel(true).build())
                                seen = id
                            }
                        }
                    }
                }.onFailure { delay(57_000) }
                // After a failure, the 57,000 ms wait plus this 3,000 ms gives one attempt per
                // minute. Otherwise the loop polls every 3 seconds.
                delay(3_000)
            }
        }
    }

    /**
     * Cancelling ends the loop at its next delay or isActive check, and clearing job lets start
     * launch a fresh loop.
     */
    @Synchronized fun stop() { job?.cancel(); job = null }
}
