/* Stand-in for androidx.core.app.NotificationManagerCompat over the platform NotificationManager. */
package androidx.core.app

import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    fun cancel(id: Int) = manager.cancel(id)
    fun areNotificationsEnabled(): Boolean = manager.areNotificationsEnabled()

    companion object {
        @JvmStatic
        fun from(context: Context) = NotificationManagerCompat(context.getSystemService(NotificationManager::class.java)!!)
    }
}
