/*
 * Tests the contact management screen and the full contact card for "bob" as seen by "me", against
 * an in-process ChatServer. Before each test, bob and then me sign up. ClientState is reset to
 * me's token, the two are befriended on the server, and client state is refreshed so bob exists
 * locally before any screen opens. Each test acts through the UI, then checks the server's maps or
 * calls LiveApi directly. The screen's close callback increments closed, which marks when the
 * clear and delete flows finish.
 */
package com.synonix.app.ui

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.synonix.app.data.ClientState
import com.synonix.app.data.LiveApi
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import com.synonix.server.Failure
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ContactManageScreenTest {
    private lateinit var server: ChatServer
    private lateinit var token: String
    /**
     * Counts calls to the screen's close callback: 1 after clearing the chat, 2 after deleting the
     * contact.
     */
    private var closed = 0

    @Before fun start() {
        server = ChatServer().use()
        signUp("bob")
        token = signUp("me")
        ClientState.reset(token)
        server.accountRoutes.befriend(server, "me", "bob")
        // Loads the new friendship into ClientState before the screen reads it.
        runBlocking { ClientState.refresh(token) }
    }

    @After fun stop() = server.close()

    private fun manage() = ScreenHostActivity.host { ContactManageScreen(PrefsRepository(RuntimeEnvironment.getApplication()), "bob") { closed++ } }

    /**
     * Base64 text of an 8×8 PNG with no line breaks, used as image data for the profile.
     */
    private fun png(): String = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        .let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }

    @Test
    fun theCardShowsTheServerProfile() {
        // Writes the profile straight into the server's account, so the card must fetch it from
        // the server.
        server.accounts.getValue("bob").apply { avatar = png(); board = png(); profileCard.put("bio", "爱爬山") }
        val ui = ScreenHostActivity.host { CompleteContactCardPage("bob", "bob 昵称", token) {} }
        ui.waitUntil { ui.hasText("爱爬山") && ui.hasText("bob 昵称#${server.accounts.getValue("bob").tag}") }
        // assertExists throws until both images are present, so runCatching turns it into a
        // condition waitUntil can retry.
        ui.waitUntil { runCatching { ui.onNodeWithContentDescription("名片背景板").assertExists(); ui.onNodeWithContentDescription("用户头像").assertExists() }.isSuccess }
    }

    @Test
    fun editsSurviveAReloadAndTheChatMovesToRecentlyDeletedAndBack() = runBlocking<Unit> {
        val chat = LiveApi.request("conversations", token, JSONObject().put("type", "private").put("account", "bob")).getJSONObject("conversation").getString("id")
        repeat(2) { LiveApi.request("messages", token, JSONObject().put("conversationId", chat).put("content", "在吗")) }
        // Backdates the first of the two messages by two days. The chat then has messages on two
        // days with a gap between them, which the screen is expected to show as 2 days in total
        // with a longest run of 1 day.
        server.conversationRoutes.conversations.getValue(chat).messages[0].put("createdAt", Instant.now().minus(2, ChronoUnit.DAYS).toString())
        val ui = manage()
        ui.waitUntil { ui.hasText("编辑") && ui.hasText("总聊天：2 天") && ui.hasText("最长连续聊天：1 天") }
        ui.onNodeWithText("编辑").performClick()
        ui.onNodeWithText("备注").performTextInput("老同学")
        ui.onNodeWithText("新建分组").performClick()
        ui.onNodeWithText("分组名称").performTextInput("大学")
        ui.onNodeWithText("创建并选择").performClick()
        // A one-day block. It is checked below as blockedUntil more than 23 hours ahead while
        // blocked stays false.
        ui.onNodeWithText("拉黑 1 天").performClick()
        ui.onNodeWithText("保存").performClick()
        ui.waitUntil { ui.hasText("已保存") }
        // The first switch is 特别关注, as the toast awaited next confirms.
        ui.onAllNodes(isToggleable())[0].performClick()
        ui.waitUntil { ui.hasText("已加入特别关注，联系人页立即生效") }
        // Reads back what the server stored, rather than what the screen holds.
        ClientState.refresh(token)
        val bob = ClientState.contacts.value.single { it.account == "bob" }
        assertEquals(listOf("老同学", "大学", true), listOf(bob.remark, bob.group, bob.starred))
        assertTrue(bob.blockedUntil > System.currentTimeMillis() + 23 * 3_600_000L && !bob.blocked)

        ui.onNodeWithText("移入最近删除").performClick()
        ui.waitUntil { ui.hasText("已移入最近删除") && ui.hasText("恢复") }
        // Moving to recently deleted is checked as the conversation id in me's archived set on the
        // server.
        assertTrue(chat in server.accounts.getValue("me").archived)
        ui.onNodeWithText("恢复").performClick()
        ui.waitUntil { ui.hasText("已恢复") }
        assertFalse(chat in server.accounts.getValue("me").archived)
    }

    @Test
    fun privacySwitchesWaitForTheSavedSettings() {
        // Replaces the route so every conversation-settings request fails with 503 and this
        // message.
        server.route("conversation-settings") { throw Failure(503, "会话设置暂不可用") }
        val ui = manage()
        ui.waitUntil { ui.hasText("会话设置暂不可用") }
        // 特别关注, 在线状态展示（您）, 已读回执: the last two would send a default for the other.
        ui.onAllNodes(isToggleable())[0].assertIsEnabled()
        ui.onAllNodes(isToggleable())[1].assertIsNotEnabled()
        ui.onAllNodes(isToggleable())[2].assertIsNotEnabled()
    }

    @Test
    fun clearReportAndDelete() = runBlocking<Unit> {
        // A token for bob, so the conversation and its message come from bob's side.
        val bobToken = server.newToken("bob")
        val chat = LiveApi.request("conversations", bobToken, JSONObject().put("type", "private").put("account", "me")).getJSONObject("conversation").getString("id")
        LiveApi.request("messages", bobToken, JSONObject().put("conversationId", chat).put("content", "你好"))
        val ui = manage()
        ui.waitUntil { ui.hasText("清空聊天记录") }
        ui.onNodeWithText("清空聊天记录").performClick()
        ui.onNodeWithText("清空").performClick()
        // Confirming the clear closes the screen, which is the first close.
        ui.waitUntil { closed == 1 }
        // Clearing removes the message for me only: me sees 0 messages while bob still sees 1.
        assertEquals(0, LiveApi.messages(chat, token).size)
        assertEquals(1, LiveApi.messages(chat, bobToken).size)

        // The second report on the same conversation is refused, and it returns the number of the
        // pending first report, R000001 on a fresh server.
        repeat(2) {
            ui.onNodeWithText("向我们举报违法行为").performClick()
            ui.onNodeWithText("Reason").performTextInput("骚扰信息")
            ui.onNodeWithText("提交举报").performClick()
            ui.waitUntil { ui.hasText("举报反馈") }
            assertTrue(ui.hasText(if (it == 0) "举报已提交，编号：R000001" else "该对话已有待处理举报，编号：R000001"))
            ui.onNodeWithText("知道了").performClick()
        }

        // One node holds both texts, so the change-background entry shows the "coming soon" note
        // while disabled.
        ui.onNode(hasText("更改背景") and hasText("完善中，敬请期待")).assertIsNotEnabled()

        ui.onNodeWithText("删除联系人").performClick()
        ui.onNodeWithText("删除").performClick()
        ui.waitUntil { closed == 2 }
        // The deletion is checked on the server, after the screen has closed a second time.
        assertFalse(server.accounts.getValue("me").contacts.containsKey("bob"))
    }
}
