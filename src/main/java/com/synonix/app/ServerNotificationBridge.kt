package com.synonix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * The test path of message notifications: posts a test message notification (4002) on the
 * message channel, which opens the app. Returns false when notifications are off.
 */
object ServerNotificationBridge {
    fun test(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        manager.createNotificationChannel(NotificationChannel("synonix_messages_v1", "新消息", NotificationManager.IMPORTANCE_HIGH))
        if (!manager.areNotificationsEnabled()) return false
        val open = PendingIntent.getActivity(
            context, 0,
            Intent().setClassName(context, "com.synonix.app.MainActivity").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        manager.notify(
            4002,
            NotificationCompat.Builder(context, "synonix_messages_v1").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("SynoNix").setContentText("这是一条测试通知").setContentIntent(open).setAutoCancel(true).build(),
        )
        return true
    }
}
