package com.synonix.app.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.synonix.app.MainActivity
import com.synonix.app.R
import com.synonix.app.ServerNotificationBridge
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object MessageNotifications {
    const val MESSAGE_CHANNEL = "synonix_messages_v1"
    const val SERVICE_CHANNEL = "synonix_background_v1"
    const val SERVICE_ID = 4001
    val running = MutableStateFlow(false)
    val connection = MutableStateFlow("未开启")
    @Volatile var uiVisible = false
    private val lock = Mutex()
    private var session = ""
    private var started = 0L
    private val latest = mutableMapOf<String, String>()
    private var feedCursor = 0
    private var feedStarted = false
    private var longPolling = true
    private var lastKeySync = 0L

    private fun prefs(c: Context) =
        c.getSharedPreferences("message_notification_settings", Context.MODE_PRIVATE)

    fun enabled(c: Context) = prefs(c).getBoolean("enabled", true)

    fun setEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("enabled", value).apply()
        if (!value) NotificationManagerCompat.from(c).cancel(4002)
    }

    fun background(c: Context) = prefs(c).getBoolean("background", false)

    fun setBackground(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("background", value).apply()
        if (!value) c.stopService(Intent(c, MessageMonitorService::class.java))
    }

    fun channels(c: Context) {
        val manager = c.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(MESSAGE_CHANNEL, "新消息", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "在线聊天的新消息提醒，不展示聊天正文"
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(SERVICE_CHANNEL, "后台消息接收", NotificationManager.IMPORTANCE_LOW).apply {
                description = "显示后台消息接收的运行状态"
            }
        )
    }

    fun allowed(c: Context): Boolean {
        channels(c)
        return NotificationManagerCompat.from(c).areNotificationsEnabled() &&
            c.getSystemService(NotificationManager::class.java).getNotificationChannel(MESSAGE_CHANNEL)
                ?.importance != NotificationManager.IMPORTANCE_NONE
    }

    private fun open(c: Context): PendingIntent = PendingIntent.getActivity(
        c, 0,
        Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun serviceNotification(c: Context, text: String): Notification {
        channels(c)
        val stop = PendingIntent.getService(
            c, 1, Intent(c, MessageMonitorService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(c, SERVICE_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("SynoNix 后台消息接收")
            .setContentText(text).setContentIntent(open(c)).setOngoing(true).setSilent(true)
            .addAction(0, "停止接收", stop).build()
    }

    fun start(c: Context) {
        c.startForegroundService(Intent(c, MessageMonitorService::class.java))
    }

    /**
     * The mutex serialises polls so the session, cursor and baseline map change as one unit;
     * returns false without a request when disabled or the token is blank.
     */
    suspend fun poll(c: Context, repository: PrefsRepository, token: String, account: String): Boolean = lock.withLock {
        if (!enabled(c) || token.isBlank()) return@withLock false
        // The first poll of a new session only records the baseline and never notifies
        val fresh = session != token
        if (fresh) {
            session = token; started = System.currentTimeMillis(); latest.clear()
            feedCursor = 0; feedStarted = false; longPolling = true
        }
        // After one 404 or 405 the conversations endpoint is used until the token changes, since
        // only a new session resets longPolling.
        val response = if (!longPolling) LiveApi.request("conversations", token)
        else try {
            // The first feed call waits 0 so the baseline arrives at once; later calls wait 20.
            LiveApi.updates(token, feedCursor, wait = if (feedStarted) 20 else 0)
        } catch (failure: LiveFailure) {
            if (failure.status !in listOf(404, 405)) throw failure
            longPolling = false
            LiveApi.request("conversations", token)
        }
        if (longPolling) {
            feedCursor = response.getInt("cursor")
            feedStarted = true
        }
        val conversations = response.getJSONArray("conversations")
        // Token and account are re-read after the request; if either changed meanwhile, the result
        // is dropped with no notification.
        if (repository.token.first() != token || repository.account.first() != account) return@withLock false
        var changed = false
        for (i in 0 until conversations.length()) {
            val item = conversations.getJSONObject(i)
            val id = item.getString("id")
            val last = item.optJSONObject("lastMessage") ?: continue
            val at = last.optString("createdAt")
            // Falls back to createdAt when the message has no id, so an edit to either counts as a
            // change.
            val identity = last.optString("id").ifBlank { at }
            val old = latest.put(id, identity)
            // An unparseable or missing time becomes 0, which never passes the time >= started
            // check.
            val time = runCatching { Instant.parse(at).toEpochMilli() }.getOrDefault(0L)
            // A conversation first seen mid-session notifies only if its message is newer than the
            // session start; own and archived messages never notify.
            if (!fresh && old != identity && (old != null || time >= started) &&
                last.optString("sender") != account && !item.optBoolean("archived")
            ) changed = true
        }
        if (changed && enabled(c)) notify(c)
        // Key registration runs at most once a minute; the timestamp is set only on success, so a
        // failure retries next poll.
        if (System.currentTimeMillis() - lastKeySync > 60_000L) {
            runCatching { AttachmentCrypto.register(account, token); lastKeySync = System.currentTimeMillis() }
                .onFailure { if (it is CancellationException) throw it }
        }
        // true means the incremental feed is in use.
        longPolling
    }

    fun notify(c: Context, test: Boolean = false) {
        if (test) ServerNotificationBridge.test(c)
    }
}
