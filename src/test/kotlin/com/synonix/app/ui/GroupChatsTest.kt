/*
 * Tests GroupChatsScreen for "me" while "bob" and "carol" act through LiveApi with their own
 * tokens against an in-process ChatServer. The helpers set up friends and a group through the
 * server, post and mark messages as read, and read back stored messages, conversation lists and
 * group settings. Driver extensions open the group settings from the chat tools, scroll the
 * settings list and find its switches. Each test changes something through the screen, then checks
 * the server's state or what a member sees through the API.
 */
package com.synonix.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.synonix.app.AndroidKeyStoreStandIn
import com.synonix.app.ComposeDriver
import com.synonix.app.data.AttachmentCrypto
import com.synonix.app.data.FileTransfer
import com.synonix.app.data.LiveApi
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** "me" is signed in on screen; "bob" and "carol", its friends, act through the server. */
@RunWith(RobolectricTestRunner::class)
class GroupChatsTest {
    private lateinit var server: ChatServer
    /**
     * Account name to its sign-up token, filled by friends or directly in a test.
     */
    private val tokens = mutableMapOf<String, String>()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        // Installed before each test, ahead of the server and any screen.
        AndroidKeyStoreStandIn.install()
        server = ChatServer().use()
    }

    @After fun stop() = server.close()

    /** Signs up bob and carol, then "me" last so that its session is the saved one, as friends of both. */
    private fun friends() {
        // Signing up "me" last matches the order the class comment requires.
        listOf("bob", "carol", "me").forEach { tokens[it] = signUp(it) }
        server.accountRoutes.befriend(server, "me", "bob")
        server.accountRoutes.befriend(server, "me", "carol")
    }

    /** The groups that account's conversation list holds. */
    private fun groups(account: String) = runBlocking { LiveApi.request("conversations", tokens.getValue(account)) }
        .getJSONArray("conversations").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }.filter { it.optString("type") == "group" }

    /** Creates the group of me, bob and carol through the server, and returns its id. */
    private fun group(): String = runBlocking {
        // Created by me with bob and carol, so the group has three participants.
        LiveApi.request("conversations", tokens.getValue("me"), JSONObject().put("type", "group").put("name", "项目组").put("accounts", JSONArray(listOf("bob", "carol"))))
    }.getJSONObject("conversation").getString("id")

    private fun post(account: String, id: String, text: String) = runBlocking {
        LiveApi.request("messages", tokens.getValue(account), JSONObject().put("conversationId", id).put("type", "text").put("content", text))
    }

    private fun read(account: String, id: String) = runBlocking {
        // shareReceipts is true, so this read counts in the sender's read tally.
        LiveApi.request("messages/read", tokens.getValue(account), JSONObject().put("conversationId", id).put("shareReceipts", true))
    }

    /**
     * The server's live message list, read directly without going through any client.
     */
    private fun stored(id: String) = server.conversationRoutes.conversations.getValue(id).messages

    /**
     * Matches text anywhere inside a node, for labels such as read counts that sit within a longer
     * line.
     */
    private fun ComposeDriver.shows(part: String) = onAllNodes(hasText(part, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Opens 群聊设置 from the group tools. */
    private fun ComposeDriver.openSettings() {
        waitUntil { hasText("输入群聊消息") }
        // The tools start folded and must be expanded before the settings entry can be reached.
        onNodeWithContentDescription("上滑展开聊天工具").performClick()
        onNodeWithContentDescription("群聊设置").performClick()
        // The settings page is open once its 返回 button appears.
        waitUntil { hasText("返回") }
    }

    /** Scrolls the settings page (the list that is not laid out from the bottom, as messages are) to the line that shows text. */
    private fun ComposeDriver.scrollTo(text: String) = waitUntil {
        // The message list scrolls in reverse, so the settings list is the scrollable node that
        // does not. performScrollToNode throws while the target is missing, and runCatching inside
        // waitUntil retries until it succeeds.
        val settingsList = hasScrollToNodeAction() and SemanticsMatcher("top down") { it.config[SemanticsProperties.VerticalScrollAxisRange].reverseScrolling.not() }
        runCatching { onNode(settingsList).performScrollToNode(hasText(text, substring = false)) }.isSuccess
    }

    /** The settings switches: 保存到通讯录, 在线状态展示（您）, 已读回执. */
    private fun ComposeDriver.switches() = onAllNodes(isToggleable() and hasAnyAncestor(hasScrollToNodeAction()))

    private fun settings(id: String) = runBlocking { LiveApi.request("group-settings?conversationId=$id", tokens.getValue("me")) }.getJSONObject("settings")

    /**
     * create opens the create-group dialog, and a non-empty groupId opens that group's chat
     * directly.
     */
    private fun screen(create: Boolean = false, groupId: String = ""): ComposeDriver =
        ScreenHostActivity.host { GroupChatsScreen(onBack = {}, initialCreate = create, initialGroupId = groupId) }

    @Test
    fun createdGroupShowsForEveryMember() {
        friends()
        val ui = screen(create = true)
        ui.waitUntil { ui.hasText("carol 昵称") }
        ui.onNodeWithText("bob 昵称").performClick()
        ui.onNodeWithText("carol 昵称").performClick()
        // The only text field in the dialog is the group name.
        ui.onNode(hasSetTextAction()).performTextInput("周末爬山")
        ui.onNodeWithText("创建").performClick()
        ui.waitUntil { ui.hasText("周末爬山") && ui.hasText("输入群聊消息") }
        listOf("me", "bob", "carol").forEach { account ->
            val group = groups(account).single()
            assertEquals("周末爬山", group.getString("name"))
            assertEquals(3, group.getJSONArray("participants").length())
        }
        val list = screen()
        // A new screen lists the group with its member count in brackets: 3 for me, bob and carol.
        list.waitUntil { list.hasText("周末爬山（3）") }
    }

    @Test
    fun withoutFriendsTheDialogSaysSo() {
        tokens["me"] = signUp("me")
        val ui = screen(create = true)
        ui.waitUntil { ui.hasText("暂无可选好友，请先添加好友") }
    }

    @Test
    fun textsGoBothWaysAndReadCountsFollowTheReaders() {
        friends()
        val id = group()
        post("bob", id, "大家好")
        val ui = screen(groupId = id)
        ui.waitUntil { ui.hasText("大家好") && ui.hasText("bob 昵称") }
        ui.onNode(hasSetTextAction()).performTextInput("收到")
        ui.onNodeWithContentDescription("发送").performClick()
        // Just after me sends, none of the other two members has read it.
        ui.waitUntil { stored(id).size == 2 && ui.shows("0人已读") }
        assertEquals("me", stored(id)[1].getString("sender"))
        read("bob", id)
        // bob's read gives 1. After carol's read, both other members have read it, which shows as
        // 全部已读.
        ui.waitUntil { ui.shows("1人已读") }
        read("carol", id)
        ui.waitUntil { ui.shows("全部已读") }
        post("carol", id, "周五见")
        ui.waitUntil { ui.hasText("周五见") }
    }

    @Test
    fun attachmentReachesTheGroupAndAnotherMemberOpensIt() {
        friends()
        val id = group()
        // bob and carol register with AttachmentCrypto using their tokens before me sends.
        runBlocking { listOf("bob", "carol").forEach { AttachmentCrypto.register(it, tokens.getValue(it)) } }
        // 300,000 bytes from a generator seeded with 5, so the file's content is the same on every
        // run.
        val file = File(app.cacheDir, "plan.bin").apply { writeBytes(Random(5).nextBytes(300_000)) }
        val ui = screen(groupId = id)
        ui.waitUntil { ui.hasText("输入群聊消息") }
        // The activity is kept so its shadow can answer the file picker.
        val activity = ScreenHostActivity.current
        // Picks the file through the tools' 文件 entry, opening the tools first if they are folded.
        val pick = {
            if (ui.onAllNodes(hasContentDescription("上滑展开聊天工具")).fetchSemanticsNodes().isNotEmpty()) ui.onNodeWithContentDescription("上滑展开聊天工具").performClick()
            ui.onNodeWithContentDescription("添加图片、语音或文件").performClick()
            ui.waitUntil { ui.hasText("文件") }
            ui.onNodeWithText("文件").performClick()
            ui.waitForIdle()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick()
        ui.waitUntil { ui.hasText("发送") }
        // Without consent, 发送 only points at the terms.
        ui.waitUntil { ui.onNodeWithText("发送").performClick(); ui.hasText("请点击加密附件，阅读并确认存储条款") }
        ui.onNodeWithText("加密附件").performClick()
        ui.waitUntil { ui.hasText("我同意该条款") }
        // The consent box is the node whose role is Checkbox.
        ui.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        ui.onNodeWithText("确认并继续").performClick()
        ui.waitUntil { !ui.hasText("我同意该条款") }
        ui.onNodeWithText("发送").performClick()
        // Up to 60 seconds for the encrypted upload to be stored and the sending state to end.
        ui.waitUntil(60_000) { stored(id).size == 1 && !ui.hasText("发送中") }
        val attachment = stored(id)[0].getJSONObject("attachment")
        assertEquals("nas", attachment.getString("storage"))
        val received = runBlocking { FileTransfer.receive(app, "carol", tokens.getValue("carol"), attachment.getString("id")) }
        // carol downloads the attachment and decrypts it, and the result must equal the original
        // bytes.
        assertArrayEquals(file.readBytes(), runBlocking { AttachmentCrypto.materialize(app, received) }.first.readBytes())

        // With 允许成员下载 switched off, the attachment goes out as not downloadable.
        pick()
        ui.waitUntil { ui.hasText("允许成员下载") }
        // At this point the only switch on screen is 允许成员下载, and clicking it turns it off.
        ui.onNode(isToggleable()).performClick()
        // Clicks 发送 whenever it shows and nothing is sending, until the second message is stored.
        ui.waitUntil(60_000) { if (!ui.hasText("发送中") && ui.hasText("发送")) ui.onNodeWithText("发送").performClick(); stored(id).size == 2 && !ui.hasText("发送中") }
        assertFalse(stored(id)[1].getJSONObject("attachment").getBoolean("allowDownload"))
    }

    @Test
    fun memberSettingsSurviveAReload() {
        friends()
        val id = group()
        var ui = screen(groupId = id)
        ui.openSettings()
        ui.scrollTo("已读回执")
        // The indexes follow the order of the switches. After each click, the test waits until the
        // server holds the new value, with a missing key read as the old value. It also waits
        // until at least three switches are enabled again before the next click.
        listOf("savedToContacts" to true, "showOnline" to false, "readReceipts" to false).forEachIndexed { index, (key, value) ->
            ui.switches()[index].performClick()
            ui.waitUntil { settings(id).optBoolean(key, !value) == value && ui.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size >= 3 }
        }
        ui.onNodeWithText("特别关注").performClick()
        ui.waitUntil { ui.hasText("保存") }
        // The first member checkbox is bob's, as the expected ["bob"] shows.
        ui.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))[0].performClick()
        ui.onNodeWithText("保存").performClick()
        ui.waitUntil { settings(id).getJSONArray("starredMembers").toString() == "[\"bob\"]" }

        // A new screen reloads the settings, so the checks below read what the server saved.
        ui = screen(groupId = id)
        ui.openSettings()
        ui.scrollTo("已读回执")
        ui.waitUntil { ui.hasText("bob 昵称") && ui.switches().fetchSemanticsNodes().size >= 3 }
        ui.switches()[0].assertIsOn()
        ui.switches()[1].assertIsOff()
        ui.switches()[2].assertIsOff()
    }

    @Test
    fun clearingRemovingAndReportingStayWithMe() {
        friends()
        val id = group()
        post("bob", id, "旧消息")
        val ui = screen(groupId = id)
        ui.waitUntil { ui.hasText("旧消息") }
        ui.openSettings()
        ui.scrollTo("向我们举报违法行为")
        ui.onNodeWithText("清空聊天记录").performClick()
        ui.onNodeWithText("清空").performClick()
        ui.waitUntil { !ui.hasText("清空群聊记录？") }
        val mine = runBlocking { LiveApi.request("messages?conversationId=$id", tokens.getValue("me")) }
        val bobs = runBlocking { LiveApi.request("messages?conversationId=$id", tokens.getValue("bob")) }
        // Clearing affects me only: me gets 0 messages and bob still gets 1.
        assertEquals(0 to 1, mine.getJSONArray("messages").length() to bobs.getJSONArray("messages").length())

        ui.onNodeWithText("向我们举报违法行为").performClick()
        // The exact match on "Reason" picks the report's reason field among the text fields.
        ui.onNode(hasSetTextAction() and hasText("Reason", substring = false)).performTextInput("群里有诈骗")
        ui.onNodeWithText("提交举报").performClick()
        ui.waitUntil { ui.shows("举报已提交，编号：") }
        // The report's target is the group's conversation id.
        assertEquals(id, server.contactRoutes.reports.values.single().getString("targetId"))
        ui.onNodeWithText("知道了").performClick()

        ui.onNodeWithText("从聊天列表移除").performClick()
        ui.onNodeWithText("移除").performClick()
        // Removing the group archives it for me, while bob's copy stays unarchived.
        ui.waitUntil { groups("me").single().optBoolean("archived") }
        assertFalse(groups("bob").single().optBoolean("archived"))
    }

    @Test
    fun aMembersCardOpensFromTheGroupTools() {
        friends()
        val ui = screen(groupId = group())
        ui.openSettings()
        ui.waitUntil { ui.hasText("bob 昵称") }
        ui.onNodeWithText("bob 昵称").performClick()
        // Tapping a member on the settings page opens that member's 个人名片.
        ui.waitUntil { ui.hasText("个人名片") }
    }
}
