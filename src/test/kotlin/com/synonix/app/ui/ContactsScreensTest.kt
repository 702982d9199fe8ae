/*
 * Tests the contacts tab in LiveContactsScreen against an in-process ChatServer. It covers
 * grouping, search, the starred filter, adding by nickname and tag, friend requests, temporary
 * chat requests and opening a private chat. Each test creates accounts with session, so "me" signs
 * up last and ClientState is reset to its token. Peers act through server-issued tokens or by
 * direct edits to the server's maps. The screen's two callbacks append to opened, which is how
 * tests see a chat or a manage page being opened.
 */
package com.synonix.app.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.synonix.app.data.ClientState
import com.synonix.app.data.LiveApi
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import java.time.Instant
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

@RunWith(RobolectricTestRunner::class)
class ContactsScreensTest {
    private lateinit var server: ChatServer
    /**
     * A getter, so each access builds a new PrefsRepository for the application.
     */
    private val repository get() = PrefsRepository(RuntimeEnvironment.getApplication())
    /**
     * Callback log: "peer/name" when a chat is opened, "manage/account" when a contact's manage
     * page is opened.
     */
    private val opened = mutableListOf<String>()

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    /** Signs up the peers, then "me" last so that its session is the saved one, and activates it. */
    private fun session(vararg peers: String): String {
        peers.forEach { signUp(it) }
        return signUp("me").also { ClientState.reset(it) }
    }

    private fun contactsTab() = ScreenHostActivity.host {
        LiveContactsScreen(repository, { peer, name -> opened += "$peer/$name" }, { opened += "manage/$it" })
    }

    @Test
    fun contactsTabGroupsFiltersStarsAndAddsByTag() {
        session("bob", "carol", "dave")
        server.accountRoutes.befriend(server, "me", "bob")
        server.accountRoutes.befriend(server, "me", "carol")
        // Puts bob in a group and stars him directly on the server, so the tab must show both.
        server.accounts.getValue("me").contacts.getValue("bob").put("group", "同学").put("starred", true)
        val ui = contactsTab()
        ui.waitUntil { ui.hasText("同学") && ui.hasText("carol 昵称") }
        // Exactly two nickname rows, bob and carol. dave has signed up but is not a friend.
        assertEquals(2, ui.onAllNodes(hasText("昵称", substring = true)).fetchSemanticsNodes().size)
        ui.onNodeWithText("搜索联系人").performTextInput("caro")
        // The search "caro" hides bob, who is shown with a star because he is starred.
        ui.waitUntil { !ui.hasText("★ bob 昵称") && ui.hasText("carol 昵称") }
        // The search field now shows "caro", so it is found by that text and cleared.
        ui.onNodeWithText("caro").performTextClearance()
        ui.onNodeWithText("特别关心").performClick()
        ui.waitUntil { ui.hasText("★ bob 昵称") && !ui.hasText("carol 昵称") }

        ui.onNodeWithText("添加联系人").performClick()
        // Adds dave by nickname and tag, in the form nickname#tag.
        ui.onNodeWithText("昵称 / 邮箱 / 昵称#12345").performTextInput("dave 昵称#${server.accounts.getValue("dave").tag}")
        ui.onNodeWithText("发送申请").performClick()
        ui.waitUntil { ui.hasText("好友申请已发送，对方同意后会出现在联系人中") }
        // Exactly one request exists on the server, and it is addressed to dave.
        assertEquals("dave", server.contactRoutes.requests.values.single().getString("to"))
        ui.onNodeWithText("知道了").performClick()
        ui.onNodeWithText("添加联系人").performClick()
        ui.onNodeWithText("昵称 / 邮箱 / 昵称#12345").performTextInput("nobody")
        ui.onNodeWithText("发送申请").performClick()
        ui.waitUntil { ui.hasText("没有找到这个用户") }
    }

    @Test
    fun friendRequestsAreAcceptedOrRefused() = runBlocking<Unit> {
        session("bob", "carol")
        // bob sends a request to "me" by account name. carol's request below uses me's nickname
        // instead.
        ClientState.addContact(signUpToken("bob"), "me", "")
        val ui = contactsTab()
        ui.waitUntil { ui.hasText("好友申请") }
        ui.onNodeWithText("好友申请").performClick()
        ui.waitUntil { ui.hasText("bob 昵称") }
        ui.onNodeWithText("同意").performClick()
        ui.waitUntil { ui.hasText("暂无好友申请") }
        assertTrue(server.accounts.getValue("bob").contacts.containsKey("me"))

        ClientState.addContact(signUpToken("carol"), "me 昵称", "")
        // carol's request arrived after the list was loaded, so a refresh is needed to see it.
        ui.onNodeWithText("刷新").performClick()
        ui.waitUntil { ui.hasText("carol 昵称") }
        ui.onNodeWithText("拒绝").performClick()
        ui.waitUntil { ui.hasText("暂无好友申请") }
        // Refusing adds no contact on me's side.
        assertFalse(server.accounts.getValue("me").contacts.containsKey("carol"))
        ui.onNodeWithContentDescription("返回联系人").performClick()
        // Back on the contact list, bob appears as the friend accepted above.
        ui.waitUntil { ui.hasText("bob 昵称") }
    }

    @Test
    fun temporaryChatRequestOpensATemporaryConversation() = runBlocking<Unit> {
        session("erin")
        // erin asks for a temporary chat through the raw API, not through a friend request.
        LiveApi.request("contacts", signUpToken("erin"), JSONObject().put("account", "me").put("temporary", true))
        val ui = contactsTab()
        ui.onNodeWithText("好友申请").performClick()
        ui.waitUntil { ui.hasText("申请与你临时聊天 · 24 小时") }
        ui.onNodeWithText("临时聊天").performClick()
        ui.waitUntil { opened.isNotEmpty() }
        assertEquals("erin/erin 昵称", opened.single())
        val chat = server.conversationRoutes.conversations.values.single()
        // The conversation expires more than 23 hours from now, matching the 24-hour offer.
        assertTrue(Instant.parse(chat.temporaryExpiresAt).isAfter(Instant.now().plusSeconds(23 * 3600)))
        // A temporary chat does not make erin a contact.
        assertFalse(server.accounts.getValue("me").contacts.containsKey("erin"))
    }

    @Test
    fun aContactStartsAPrivateChat() {
        session("fay")
        server.accountRoutes.befriend(server, "me", "fay")
        val ui = contactsTab()
        ui.waitUntil { ui.hasText("fay 昵称") }
        ui.onNodeWithText("fay 昵称").performClick()
        ui.onNodeWithText("发消息").performClick()
        ui.waitUntil { opened.isNotEmpty() }
        assertEquals("fay/fay 昵称", opened.single())
        // The server's only conversation has exactly fay and me as participants, in this order.
        assertEquals(listOf("fay", "me"), server.conversationRoutes.conversations.values.single().participants)
    }

    /**
     * Takes a fresh token from the server without signing up again, so "me" stays the last account
     * signed up.
     */
    private fun signUpToken(account: String) = server.newToken(account)
}
