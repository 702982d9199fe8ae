package com.synonix.app

import android.app.NotificationManager
import android.content.Context
import com.synonix.app.data.MessageNotifications

/**
 * The test path of message notifications: posts a test message notification (4002) on the
 * message channel, which opens the app. Returns false when notifications are off.
 */
object ServerNotificationBridge {
    fun test(context: Context): Boolean {
        if (!MessageNotifications.allowed(context)) return false
        context.getSystemService(NotificationManager::class.java)!!.notify(4002, MessageNotifications.message(context, "SynoNix", "这是一条测试通知"))
        return true
    }
}
