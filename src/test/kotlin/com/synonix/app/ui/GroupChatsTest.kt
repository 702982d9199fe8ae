package com.synonix.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.synonix.app.AndroidKeyStoreStandIn
import com.synonix.app.ComposeDriver
import com.synonix.app.data.LiveApi
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "me" is signed in on screen; "bob" and "carol", its friends, act through the server. */
@RunWith(RobolectricTestRunner::class)
class GroupChatsTest {
    private lateinit var server: ChatServer
    private val tokens = mutableMapOf<String, String>()

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = ChatServer().use()
    }

    @After fun stop() = server.close()

    /** Signs up bob and carol, then "me" last so that its session is the saved one, as friends of both. */
    private fun friends() {
        listOf("bob", "carol", "me").forEach { tokens[it] = signUp(it) }
        server.accountRoutes.befriend(server, "me", "bob")
        server.accountRoutes.befriend(server, "me", "carol")
    }

    /** The groups that account's conversation list holds. */
    private fun groups(account: String) = runBlocking { LiveApi.request("conversations", tokens.getValue(account)) }
        .getJSONArray("conversations").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }.filter { it.optString("type") == "group" }

    private fun screen(create: Boolean = false, groupId: String = ""): ComposeDriver =
        ScreenHostActivity.host { GroupChatsScreen(onBack = {}, initialCreate = create, initialGroupId = groupId) }

    @Test
    fun createdGroupShowsForEveryMember() {
        friends()
        val ui = screen(create = true)
        ui.waitUntil { ui.hasText("carol 昵称") }
        ui.onNodeWithText("bob 昵称").performClick()
        ui.onNodeWithText("carol 昵称").performClick()
        ui.onNode(hasSetTextAction()).performTextInput("周末爬山")
        ui.onNodeWithText("创建").performClick()
        ui.waitUntil { ui.hasText("周末爬山") && ui.hasText("输入群聊消息") }
        listOf("me", "bob", "carol").forEach { account ->
            val group = groups(account).single()
            assertEquals("周末爬山", group.getString("name"))
            assertEquals(3, group.getJSONArray("participants").length())
        }
    }

    @Test
    fun withoutFriendsTheDialogSaysSo() {
        tokens["me"] = signUp("me")
        val ui = screen(create = true)
        ui.waitUntil { ui.hasText("暂无可选好友，请先添加好友") }
    }
}
