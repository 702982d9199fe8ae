/*
 * Keeps one app-wide message watcher that polls the server for conversation changes and posts a
 * single new-message notification when another user's latest message changes. The composable
 * effect below calls poll while the UI is resumed, but only when running is false, and in that
 * case it leaves polling to the background service. poll runs under a mutex and owns the session
 * state: token, start time, last-seen message per conversation and the long-poll cursor. All of
 * that state is reset whenever the token changes. Both settings live in a private preferences
 * file, and turning either off cancels the posted notification or stops the service.
 */
package com.synonix.app.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.synonix.app.R
import com.synonix.app.ServerNotificationBridge
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object MessageNotifications {
    const val MESSAGE_CHANNEL = "synonix_messages_v1"
    const val SERVICE_CHANNEL = "synonix_background_v1"
    const val SERVICE_ID = 4001
    /**
     * Read here only as a gate: while it is true, the UI effect neither polls nor starts the
     * service.
     */
    val running = MutableStateFlow(false)
    val connection = MutableStateFlow("未开启")
    /**
     * Written by the composable's coroutine and read by notify on whatever thread poll runs on;
     * while true, notify posts nothing.
     */
    @Volatile var uiVisible = false
    /**
     * Serializes poll so that concurrent callers cannot interleave changes to the session fields
     * below.
     */
    private val lock = Mutex()
    private var session = ""
    private var started = 0L
    /**
     * Conversation id to the identity of the last message seen, which is the message id, or
     * createdAt when the id is blank.
     */
    private val latest = mutableMapOf<String, String>()
    private var feedCursor = 0
    private var feedStarted = false
    /**
     * Set to false for the rest of the session once the updates call fails with 404 or 405; from
     * then on the plain conversations request is used.
     */
    private var longPolling = true
    private var lastKeySync = 0L

    private fun prefs(c: Context) =
        c.getSharedPreferences("message_notification_settings", Context.MODE_PRIVATE)

    fun enabled(c: Context) = prefs(c).getBoolean("enabled", true)

    fun setEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("enabled", value).apply()
        // Turning notifications off also removes any message notification already shown, which
        // uses id 4002.
        if (!value) NotificationManagerCompat.from(c).cancel(4002)
    }

    fun background(c: Context) = prefs(c).getBoolean("background", true)

    fun setBackground(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("background", value).apply()
        if (!value) c.stopService(Intent(c, MessageMonitorService::class.java))
    }

    /**
     * Called before every check and build, so both channels exist before they are used.
     */
    fun channels(c: Context) {
        val manager = c.getSystemService(NotificationManager::class.java)!!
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

    /**
     * If the channel lookup returns null, the comparison is null != NONE, so that case counts as
     * allowed.
     */
    fun allowed(c: Context): Boolean {
        channels(c)
        return NotificationManagerCompat.from(c).areNotificationsEnabled() &&
            c.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(MESSAGE_CHANNEL)
                ?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent; the
     * flags bring back an existing MainActivity instead of stacking a new one.
     */
    private fun open(c: Context): PendingIntent = PendingIntent.getActivity(
        c, 0,
        Intent().setClassName(c, "com.synonix.app.MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun serviceNotification(c: Context, text: String): Notification {
        channels(c)
        // Request code 1 keeps this service intent separate from the open intent.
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
     * Returns longPolling, which the caller uses to pick a 50 ms or 10 s delay. It returns false
     * when disabled, when the token is blank, or when the login changed during the request.
     */
    suspend fun poll(c: Context, repository: PrefsRepository, token: String, account: String): Boolean = lock.withLock {
        if (!enabled(c) || token.isBlank()) return@withLock false
        // The first poll of a new session only records the baseline and never notifies
        val fresh = session != token
        if (fresh) {
            session = token; started = System.currentTimeMillis(); latest.clear()
            feedCursor = 0; feedStarted = false; longPolling = true
        }
        val response = if (!longPolling) LiveApi.request("conversations", token)
        else try {
            // A wait of 0 on the first call returns the baseline at once; later calls ask the
            // server to hold the request with a wait of 20.
            LiveApi.updates(token, feedCursor, wait = if (feedStarted) 20 else 0)
        } catch (failure: LiveFailure) {
            // Any other failure propagates to the caller.
            if (failure.status !in listOf(404, 405)) throw failure
            longPolling = false
            LiveApi.request("conversations", token)
        }
        if (longPolling) {
            feedCursor = response.getInt("cursor")
            feedStarted = true
        }
        val conversations = response.getJSONArray("conversations")
        // Checked after the network call, so a response that belongs to a login replaced meanwhile
        // posts nothing.
        if (repository.token.first() != token || repository.account.first() != account) return@withLock false
        var changed = false
        var sender = ""
        for (i in 0 until conversations.length()) {
            val item = conversations.getJSONObject(i)
            val id = item.getString("id")
            val last = item.optJSONObject("lastMessage") ?: continue
            val at = last.optString("createdAt")
            val identity = last.optString("id").ifBlank { at }
            val old = latest.put(id, identity)
            // A time that cannot be parsed becomes 0, so it never passes the time >= started test.
            val time = runCatching { Instant.parse(at).toEpochMilli() }.getOrDefault(0L)
            // For example, with started at 10:00, a conversation first seen with a message from
            // 09:59 is only recorded, while one from 10:01 notifies. A known conversation notifies
            // whenever its identity changes, whatever its time. Own messages and archived
            // conversations are skipped.
            if (!fresh && old != identity && (old != null || time >= started) &&
                last.optString("sender") != account && !item.optBoolean("archived")
            ) {
                changed = true
                // When several conversations change, only one notification is posted, and it names
                // the sender of the last one in array order.
                sender = last.optString("senderNickname").ifBlank { last.optString("sender") }
            }
        }
        // enabled is checked again because it may have been turned off while the request was in
        // flight.
        if (changed && enabled(c)) notify(c, sender = sender)
        // lastKeySync is updated only after a successful register, so a failure is retried on the
        // next poll; cancellation is rethrown so the coroutine can stop.
        if (System.currentTimeMillis() - lastKeySync > 60_000L) {
            runCatching { AttachmentCrypto.register(account, token); lastKeySync = System.currentTimeMillis() }
                .onFailure { if (it is CancellationException) throw it }
        }
        longPolling
    }

    /**
     * Posts the new-message notification (4002) naming the sender, unless the app is showing or
     * notifications are off; the test path goes through ServerNotificationBridge.
     */
    fun notify(c: Context, test: Boolean = false, sender: String = "") {
        if (test) ServerNotificationBridge.test(c)
        else if (!uiVisible && allowed(c)) c.getSystemService(NotificationManager::class.java)!!.notify(4002, message(c, sender, "发来一条新消息"))
    }

    /** A message notification on the message channel; tapping it opens the app. */
    fun message(c: Context, title: String, text: String): Notification =
        NotificationCompat.Builder(c, MESSAGE_CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
            .setContentText(text).setContentIntent(open(c)).setAutoCancel(true).build()
}

// 界面处于前台时在这里轮询消息；后台服务已在运行时不重复轮询。
@Composable
fun MessageNotificationEffect(repository: PrefsRepository) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // 登录/切换账号或页面前后台切换时，都要在这里打断旧轮询。
    LaunchedEffect(owner, repository) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Cleared in the finally block when the lifecycle leaves RESUMED, so the service's
            // notifications show again.
            MessageNotifications.uiVisible = true
            try {
                // collectLatest cancels the running poll loop whenever the token or the account
                // emits a new value.
                combine(repository.token, repository.account) { token, account -> token to account }.collectLatest { (token, account) ->
                    if (token.isBlank() || account.isBlank()) {
                        // With no login, any leftover message notification is removed.
                        NotificationManagerCompat.from(context).cancel(4002)
                    } else {
                        // Errors from starting the service are ignored; the loop below then keeps
                        // polling from the UI.
                        if (MessageNotifications.background(context) && MessageNotifications.enabled(context) && !MessageNotifications.running.value) runCatching { MessageNotifications.start(context) }
                        ClientState.activate(token)
                        while (isActive) {
                            // While the service runs or notifications are off, this loop only
                            // wakes every 10 s to check again.
                            val delivered = if (!MessageNotifications.running.value && MessageNotifications.enabled(context)) {
                                try {
                                    MessageNotifications.poll(context, repository, token, account)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    // Network and parse errors count as not delivered, which gives
                                    // the 10 s backoff.
                                    false
                                }
                            } else false
                            // For example, a successful long poll returns after at most the
                            // server's wait, and the next one starts 50 ms later.
                            delay(if (delivered) 50L else 10_000L)
                        }
                    }
                }
            } finally { MessageNotifications.uiVisible = false }
        }
    }
}
