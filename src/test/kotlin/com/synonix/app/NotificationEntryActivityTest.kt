/*
 * Drives the notification inbox screen against a local server whose inbox routes can be filled and
 * changed directly. Tests seed notices, then check that opening, deleting and marking all read
 * change both the unread count on screen and the notices stored on the server. Paging and the
 * unread filter are checked through the page cache in InboxMemory, keyed by token and filter. A
 * notice that is removed on the server before it is tapped must be reported as gone. Launch extras
 * that carry a peer or a moment make the screen finish and forward to another activity. Every
 * screen opened by open is recorded so that teardown can close it.
 */
package com.synonix.app

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.synonix.app.data.LiveApi
import com.synonix.app.data.signUp
import com.synonix.app.moments.MomentsActivity
import com.synonix.app.ui.InboxMemory
import com.synonix.server.ChatServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NotificationEntryActivityTest {
    private lateinit var server: ChatServer
    /**
     * Holds every controller built by open, so stop can destroy them all even when a test fails
     * partway.
     */
    private val screens = mutableListOf<ActivityController<NotificationEntryActivity>>()

    @Before fun start() { server = ChatServer().use() }

    /** Closes the screens first, so no update loop outlives its test. */
    @After fun stop() {
        screens.forEach { it.pause().stop().destroy() }
        server.close()
    }

    private fun open(vararg extras: Pair<String, String>): NotificationEntryActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), NotificationEntryActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // The controller is recorded before setup, so a screen whose setup throws is still torn
        // down.
        return Robolectric.buildActivity(NotificationEntryActivity::class.java, intent).also { screens += it }.setup().get()
    }

    @Test
    fun theInboxListsOpensMarksReadHidesAndMessagesTheSender() {
        val bob = signUp("bob")
        signUp("ann")
        // Adds ann as bob's contact; only two notices are posted directly, so the expected unread
        // count of 3 relies on this request also reaching ann's inbox.
        runBlocking { LiveApi.request("contacts", bob, JSONObject().put("account", "ann")) }
        val inbox = server.inboxRoutes
        inbox.post("ann", "system", "系统通知", "欢迎使用")
        inbox.post("ann", "moment-like", "动态点赞", "赞了你的动态")
        val ui = ComposeDriver(open())
        ui.waitUntil { ui.hasText("3 条未读") }

        ui.onNodeWithText("系统通知").performClick()
        ui.waitUntil { ui.hasText("2 条未读") }
        // Opening a notice must set its readAt on the server, not only lower the count on screen.
        assertTrue(inbox.notices.getValue("ann").single { it.getString("title") == "系统通知" }.getString("readAt").isNotBlank())
        ui.onNodeWithText("删除").performClick()
        ui.onNodeWithText("确认删除").performClick()
        // Deleting needs a second confirming tap; the wait ends only when the title has left the
        // screen.
        ui.waitUntil { !ui.hasText("系统通知") }
        assertEquals(2, inbox.notices.getValue("ann").size)

        ui.onNodeWithText("全部已读").performClick()
        ui.waitUntil { ui.hasText("没有未读消息") }
        assertTrue(inbox.notices.getValue("ann").all { it.getString("readAt").isNotBlank() })

        ui.onNodeWithText("bob 昵称").performClick()
        ui.onNodeWithText("发私信").performClick()
        ui.waitUntil { ui.onAllNodes(hasText("实时同步中", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The conversation's participants are compared as the list ann, bob, so this order is what
        // the server stores for this pair.
        assertTrue(server.conversationRoutes.conversations.values.any { it.participants == listOf("ann", "bob") })
        ui.onNodeWithContentDescription("联系人管理").performClick()
        ui.waitUntil { ui.hasText("特别关注") }
        ui.onNodeWithText("返回").performClick()
        // Back from contact management must return to the live chat view, not to the inbox.
        ui.waitUntil { ui.onAllNodes(hasText("实时同步中", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theInboxLoadsTheNextPageFiltersUnreadAndReportsAWithdrawnNotice() {
        val token = signUp("cleo")
        // 21 notices are posted, one more than the 20 that the first page shows.
        repeat(21) { server.inboxRoutes.post("cleo", "system", "通知 $it", "内容") }
        // Marking the 21st notice read leaves the 20 unread notices from 0 to 19.
        server.inboxRoutes.notices.getValue("cleo")[20].put("readAt", "2026-01-01T00:00:00Z")
        val ui = ComposeDriver(open())
        ui.waitUntil { ui.hasText("20 条未读") }
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        ui.onNodeWithText("加载更多").performClick()
        // After loading more, the all-filter cache for this token holds all 21 notices.
        ui.waitUntil { InboxMemory.pages["$token:all"]?.size == 21 }

        ui.onNodeWithText("未读").performClick()
        // Only the 20 notices without readAt appear under the unread filter.
        ui.waitUntil { InboxMemory.pages["$token:unread"]?.size == 20 }
        // Removing notice 19 only on the server leaves the cached list showing it, so tapping it
        // must report that it no longer exists.
        server.inboxRoutes.notices.getValue("cleo").removeIf { it.getString("title") == "通知 19" }
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("通知 19"))
        ui.onNodeWithText("通知 19").performClick()
        ui.waitUntil { ui.hasText("这条通知已不存在") }
    }

    @Test
    fun aNoticeWithAPeerOrAMomentOpensThePrivateMessagePageOrTheMoment() {
        val chat = open("privateAccount" to "bob", "momentId" to "m1")
        // When both a peer and a moment are given, the private-message page wins and the entry
        // screen finishes at once.
        assertTrue(chat.isFinishing)
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(MomentPrivateActivity::class.java.name, started.component!!.className)
        assertEquals("bob", started.getStringExtra("account"))
        // With only a moment id, the screen forwards to MomentsActivity and passes the id on.
        val moment = shadowOf(open("momentId" to "m1")).nextStartedActivity
        assertEquals(MomentsActivity::class.java.name, moment.component!!.className)
        assertEquals("m1", moment.getStringExtra("momentId"))
    }
}
