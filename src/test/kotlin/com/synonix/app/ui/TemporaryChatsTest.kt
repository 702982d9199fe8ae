/*
 * Follows a temporary chat from TemporaryChatEntry hosted alone: the signed-in account "me" asks
 * for a temporary chat with bob, bob accepts through LiveApi, and the chat is listed with its
 * hours left. Messages then go both ways, and once the server clock runs 25 hours ahead the chat
 * disappears from the list and from the server. The compose clock is advanced before each refresh
 * and after bob's reply so the screen reads fresh data.
 */
package com.synonix.app.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.synonix.app.ComposeDriver
import com.synonix.app.data.LiveApi
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemporaryChatsTest {
    private lateinit var server: ChatServer

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    /**
     * Substring match, so text inside a longer label still counts.
     */
    private fun ComposeDriver.shows(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aTemporaryChatFromTheFabIsSharedAndGoneAfterADay() = runBlocking<Unit> {
        val bob = signUp("bob")
        signUp("me")
        val ui = ScreenHostActivity.host { TemporaryChatEntry(mutableIntStateOf(0)) }
        ui.onNodeWithContentDescription("\u6253\u5f00\u4e34\u65f6\u804a\u5929").performClick()
        // Waits past the login prompt until the empty list is shown.
        ui.waitUntil { ui.hasText("暂无临时聊天") && !ui.hasText("请先登录") }
        ui.onNodeWithText("新临时聊天", useUnmergedTree = true).performClick()
        ui.onNodeWithText("对方账号").performTextInput("nobody")
        ui.onNodeWithText("发送申请").performClick()
        // An unknown account is rejected on screen; the same field is then changed to bob.
        ui.waitUntil { ui.hasText("没有找到这个用户") }
        ui.onNodeWithText("nobody").performTextReplacement("bob")
        ui.onNodeWithText("发送申请").performClick()
        // The dialog is taken as closed once its send button is gone.
        ui.waitUntil { !ui.hasText("发送申请") }

        // Bob sees the request and takes it as a temporary chat.
        val request = LiveApi.request("friend-requests", bob).getJSONArray("requests").getJSONObject(0)
        assertEquals("temporary", request.getString("kind"))
        LiveApi.request("friend-requests/respond", bob, JSONObject().put("id", request.getString("id")).put("decision", "temporary"))
        // bob's first conversation is the new temporary chat.
        val chat = LiveApi.request("conversations", bob).getJSONArray("conversations").getJSONObject(0).getString("id")
        // The conversation list is read through a one-minute page cache.
        ui.clock.advanceTimeBy(60_000)
        ui.onNodeWithContentDescription("\u5237\u65b0").performClick()
        // Less than a full day remains, so 23 hours is shown.
        ui.waitUntil { ui.shows("bob") && ui.shows("剩余 23 小时") }

        ui.onNodeWithText("进入").performClick()
        ui.onNodeWithText("输入消息").performTextInput("你好")
        ui.onNodeWithContentDescription("\u53d1\u9001").performClick()
        ui.waitUntil { server.conversationRoutes.conversations.getValue(chat).messages.size == 1 && ui.hasText("你好") }
        assertEquals(listOf("你好"), LiveApi.messages(chat, bob).map { it.getString("content") })
        LiveApi.request("messages", bob, JSONObject().put("conversationId", chat).put("content", "收到"))
        // Three seconds on the compose clock let the open chat pick up bob's reply.
        ui.clock.advanceTimeBy(3_000)
        ui.waitUntil { ui.hasText("收到") }

        // A day on, the server has dropped the chat and its messages.
        server.clockSkew = Duration.ofHours(25)
        ui.onNodeWithContentDescription("\u8fd4\u56de").performClick()
        // Another minute skips the cached page before the refresh.
        ui.clock.advanceTimeBy(60_000)
        ui.onNodeWithContentDescription("\u5237\u65b0").performClick()
        ui.waitUntil { ui.hasText("暂无临时聊天") }
        // Neither bob's list nor the server's map still holds the chat.
        assertEquals(0, LiveApi.request("conversations", bob).getJSONArray("conversations").length())
        assertFalse(server.conversationRoutes.conversations.containsKey(chat))
    }
}
