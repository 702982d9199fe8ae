/*
 * Tests background message notifications for alice, using real sign-ups on an in-process
 * ChatServer. The monitor service is started the way the app would start it, and messages from bob
 * must then produce notification 4002 on the messages channel, opening MainActivity when tapped.
 * Further tests cover which messages are skipped, the boot receiver and the test notification.
 * MessageNotifications keeps its state in a shared object, so the tests reset uiVisible and stop
 * the service before they end.
 */
package com.synonix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.synonix.app.data.LiveApi
import com.synonix.app.data.MessageMonitorService
import com.synonix.app.data.MessageNotifications
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Background message notifications for alice, with messages sent by bob. */
@RunWith(RobolectricTestRunner::class)
class MessageNotificationsTest {
    private lateinit var server: ChatServer
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the notification manager's shadow is looked up again on every use.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    /**
     * Posts a message as the account that owns the token, blocking until the server has answered.
     */
    private fun send(token: String, conversationId: String, text: String) = runBlocking {
        LiveApi.request("messages", token, JSONObject().put("conversationId", conversationId).put("content", text))
    }

    @Test
    fun aMessageFromAnotherAccountIsNotifiedWhileTheAppIsAway() {
        val bob = signUp("bob")
        val alice = signUp("alice")
        server.accountRoutes.befriend(server, "alice", "bob")
        GoogleFreeNotifications.ensureConfigured(app)
        // ensureConfigured has queued a service start; that intent is used to build the service,
        // create it and deliver its first start command.
        val controller = Robolectric.buildService(MessageMonitorService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        // The service runs in the foreground under notification id 4001, apart from the message
        // notifications, which use 4002.
        assertEquals(4001, service.lastForegroundNotificationId)
        eventually { MessageNotifications.connection.value == "已连接" }
        assertTrue(MessageNotifications.running.value)

        val chat = runBlocking { LiveApi.request("conversations", bob, JSONObject().put("account", "alice")) }.getJSONObject("conversation").getString("id")
        send(bob, chat, "晚上好")
        eventually { notifications.getNotification(4002) != null }
        val posted = notifications.getNotification(4002)
        // The title is the sender's nickname, and the text is a fixed phrase that does not include
        // the message content.
        assertEquals("bob 昵称", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("发来一条新消息", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("synonix_messages_v1", posted.channelId)
        assertEquals("com.synonix.app.MainActivity", shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // The notification's stop action ends the service.
        val stop = shadowOf(service.lastForegroundNotification.actions.single().actionIntent).savedIntent
        // The stop intent is delivered as a second start command, with startId 2.
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
        // Destroying the service resets the shared running flag and connection text.
        assertFalse(MessageNotifications.running.value)
        assertEquals("未开启", MessageNotifications.connection.value)

        GoogleFreeNotifications.setEnabled(app, false)
        // Turning notifications off also removes the notification that was already posted.
        assertNull(notifications.getNotification(4002))
        send(bob, chat, "还在吗")
        // With notifications off, a direct poll returns false and posts nothing for bob's new
        // message.
        assertFalse(runBlocking { MessageNotifications.poll(app, PrefsRepository(app), alice, "alice") })
        assertNull(notifications.getNotification(4002))
    }

    @Test
    fun ownMessagesAndMessagesWhileTheAppShowsPostNothing() {
        val bob = signUp("bob")
        val alice = signUp("alice")
        val repository = PrefsRepository(app)
        val chat = runBlocking { LiveApi.request("conversations", alice, JSONObject().put("account", "bob")) }.getJSONObject("conversation").getString("id")
        runBlocking { MessageNotifications.poll(app, repository, alice, "alice") }
        send(alice, chat, "我先说")
        runBlocking { MessageNotifications.poll(app, repository, alice, "alice") }
        MessageNotifications.uiVisible = true
        send(bob, chat, "看得到吗")
        runBlocking { MessageNotifications.poll(app, repository, alice, "alice") }
        // uiVisible is shared state, so it is set back before the end of the test. Only the next
        // message, sent while it is false, ends up notified.
        MessageNotifications.uiVisible = false
        assertNull(notifications.getNotification(4002))
        send(bob, chat, "现在呢")
        runBlocking { MessageNotifications.poll(app, repository, alice, "alice") }
        assertEquals("bob 昵称", notifications.getNotification(4002).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun bootRestartsReceivingOnlyWhenEnabled() {
        // With nothing changed in the settings, a boot broadcast starts the monitor service.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MessageMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        GoogleFreeNotifications.setBackground(app, false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService takes each start off the queue, so null here means the second boot
        // started nothing.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun theTestNotificationArrivesUnlessNotificationsAreOff() {
        // sendTest returns true when it has posted the test notification under id 4002.
        assertTrue(GoogleFreeNotifications.sendTest(app))
        val posted = notifications.getNotification(4002)
        assertEquals("这是一条测试通知", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("synonix_messages_v1", posted.channelId)
        // Cancelling first makes the null check below depend only on the second sendTest call.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        notifications.setNotificationsEnabled(false)
        assertFalse(GoogleFreeNotifications.sendTest(app))
        assertNull(notifications.getNotification(4002))
    }
}
