/* Stand-in for androidx.core.app.NotificationCompat: a Builder over android.app.Notification.Builder. */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_HIGH = 1
    const val CATEGORY_CALL = Notification.CATEGORY_CALL

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        /**
         * setSilent(false) does nothing here, so it cannot undo an earlier true, whereas the
         * library's builder stores the flag either way.
         */
        fun setSilent(silent: Boolean) = apply { if (silent) builder.setOnlyAlertOnce(true).setSound(null).setVibrate(null) }
        fun setTimeoutAfter(durationMs: Long) = apply { builder.setTimeoutAfter(durationMs) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        @Suppress("DEPRECATION")
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { builder.addAction(icon, title, intent) }
        fun build(): Notification = builder.build()
    }
}
