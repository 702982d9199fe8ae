/*
 * Runs a foreground service that shows an ongoing low-importance notification while a voice call
 * is active, and tapping it reopens VoiceCallActivity for VoiceCalls.activeId. It does not bind,
 * and START_NOT_STICKY stops the system from recreating it after it is killed.
 */
package com.synonix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat

class VoiceCallService : Service() {
    override fun onBind(intent: Intent?) = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("synonix_voice_active", "正在语音通话", NotificationManager.IMPORTANCE_LOW))
        // activeId is read on each start command, and FLAG_UPDATE_CURRENT replaces the extras of
        // an existing PendingIntent with request code 701, so a tap carries the current id.
        val pending = PendingIntent.getActivity(this, 701, Intent(this, VoiceCallActivity::class.java).putExtra("callId", VoiceCalls.activeId).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, "synonix_voice_active")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("SynoNix 语音通话")
            .setContentText("通话进行中，点击返回")
            .setOngoing(true)
            .setContentIntent(pending)
            .build()
        // From API 29 the microphone type is passed to startForeground; earlier releases use the
        // untyped overload.
        if (Build.VERSION.SDK_INT >= 29) startForeground(701, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(701, notification)
        return START_NOT_STICKY
    }
}
