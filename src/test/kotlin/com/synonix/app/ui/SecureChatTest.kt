/*
 * Drives the secure conversation screen against an in-process ChatServer, with "uma" holding the
 * screen and "pat" either posting through LiveApi with SecureChatCrypto or opening the same screen
 * under his own token. Most tests create the encrypted conversation through the "conversations"
 * route, save a PIN record with SecureChatVault, then host SecureConversationScreen in
 * ScreenHostActivity and answer its dialog by filling text fields in order and pressing 确定.
 * Assertions read the server's stored message JSON directly to show that the plaintext is not in
 * it, and read the vault record for failure counts. Hosted activities are kept in screens and
 * destroyed in stop() before the running app is closed.
 */
package com.synonix.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.synonix.app.AndroidKeyStoreStandIn
import com.synonix.app.ComposeDriver
import com.synonix.app.RunningApp
import com.synonix.app.data.AttachmentCrypto
import com.synonix.app.data.LiveApi
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** "uma" holds the secure chat on screen; "pat" writes through the server with the app's own crypto, or opens it too. */
@RunWith(RobolectricTestRunner::class)
class SecureChatTest {
    private lateinit var server: ChatServer
    /**
     * Session tokens for pat and uma as signUp returns them; they are what LiveApi.request and
     * SecureConversationScreen take as the token argument.
     */
    private lateinit var peer: String
    private lateinit var me: String
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Controllers built by open(), so stop() can take each through pause, stop and destroy; a test
     * that closes one itself removes it from here first.
     */
    private val screens = mutableListOf<ActivityController<ScreenHostActivity>>()

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = ChatServer().use()
        peer = signUp("pat")
        me = signUp("uma")
        server.accountRoutes.befriend(server, "pat", "uma")
        runBlocking { AttachmentCrypto.register("pat", peer) }
    }

    /**
     * Launched only by the first test, while close() runs after every test whether or not launch()
     * was called.
     */
    private val running = RunningApp()

    /**
     * Hosted screens are destroyed before running.close() takes the server down.
     */
    @After fun stop() {
        screens.forEach { it.pause().stop().destroy() }
        running.close(server, PrefsRepository(app))
    }

    /**
     * Messages as the server holds them for one conversation; getValue throws if the id is
     * unknown, so each call also asserts that the conversation exists.
     */
    private fun stored(id: String) = server.conversationRoutes.conversations.getValue(id).messages

    /** The secure conversation, made as the encryption switch makes it, and a PIN record for the account on this device. */
    private fun secureChat(account: String = "uma", limit: Int = 0): String {
        // Sent with uma's token whatever account is given, so the conversation always joins uma
        // and pat.
        val id = runBlocking { LiveApi.request("conversations", me, JSONObject().put("type", "private").put("account", "pat").put("encrypted", true)) }
            .getJSONObject("conversation").getString("id")
        // Saved under the given account with PIN 123456, question 城市 and answer 上海; the failure
        // limit is 0 unless a test passes one, as the erase test does with 2.
        SecureChatVault.save(app, account, id, SecureChatVault.create("123456", "城市", "上海", limit, true))
        return id
    }

    private fun open(account: String, token: String, id: String, peer: String): Pair<ActivityController<ScreenHostActivity>, ComposeDriver> {
        // Set before buildActivity because ScreenHostActivity.onCreate reads this field during
        // setup(); the peer name fills both of the last two arguments.
        ScreenHostActivity.screen = { SecureConversationScreen(account, token, id, peer, peer) {} }
        val controller = Robolectric.buildActivity(ScreenHostActivity::class.java).setup().also { screens += it }
        // Returns once 确定 is on screen, that is, once the PIN dialog is ready for type().
        return controller to ComposeDriver(controller.get()).apply { waitUntil { hasText("确定") } }
    }

    private fun ComposeDriver.type(vararg values: String) {
        // The n-th value replaces the text of the n-th editable field, so type("123456", "123456",
        // "城市", "上海") fills four fields in order and type("654321") touches only the first; 确定 is
        // then scrolled to and clicked once.
        values.forEachIndexed { index, value -> onAllNodes(hasSetTextAction())[index].performTextReplacement(value) }
        onNodeWithText("确定").performScrollTo().performClick()
    }

    /**
     * Used as the sign that the dialog is gone: it waits for the lock button, found by its content
     * description.
     */
    private fun ComposeDriver.unlocked() = waitUntil { onAllNodesWithContentDescription("锁定加密聊天").fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun secureChatStartsWithAPinAndTextsStayCiphertextOnTheServer() {
        // Starts the whole app rather than a hosted screen, so the conversation here comes from
        // the create-chat flow.
        val ui = running.launch()
        ui.waitUntil { ui.hasText("在线聊天") }
        ui.onNodeWithText("创建聊天").performClick()
        ui.waitUntil { ui.hasText("加密聊天") && ui.onAllNodes(hasText("pat 昵称", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The switch is turned on before the contact is picked, so the conversation is created
        // encrypted and the PIN setup dialog follows.
        ui.onNode(isToggleable()).performClick()
        ui.onAllNodes(hasText("pat 昵称", substring = true))[0].performClick()
        ui.waitUntil { ui.hasText("为此会话设置6位数字密码，仅保存在本机") }
        ui.type("123456", "123456", "城市", "上海")
        ui.waitUntil { ui.hasText("暂无加密消息") && ui.hasText("端到端加密 · 已连接") }
        // single() fails if the server holds no secure conversation or more than one.
        val id = server.conversationRoutes.conversations.values.single { it.secure }.id
        assertTrue(SecureChatVault.protected(app, "uma", id))

        ui.onNode(hasSetTextAction()).performTextInput("只给你看")
        ui.onNodeWithContentDescription("发送加密消息").performClick()
        ui.waitUntil { stored(id).size == 1 && ui.hasText("只给你看") }
        // The raw stored JSON must not contain the text, while pat can still decrypt it back to
        // the same string.
        assertFalse(stored(id)[0].toString().contains("只给你看"))
        assertEquals("只给你看", runBlocking { SecureChatCrypto.decrypt("pat", id, stored(id)[0]) })

        val clientId = UUID.randomUUID().toString()
        // pat's reply is encrypted off the main thread with a fresh client id and posted with
        // placeholder content; the screen must show the decrypted text.
        val encrypted = ui.offMain { SecureChatCrypto.encrypt("pat", "uma", peer, id, clientId, "回你一句") }
        runBlocking { LiveApi.request("messages", peer, JSONObject().put("conversationId", id).put("type", "text").put("content", "[加密消息]").put("encrypted", encrypted).put("clientMessageId", clientId)) }
        ui.waitUntil { ui.hasText("回你一句") }
        ui.screenshot(File("target/screenshots/secure-chat.png"))
    }

    @Test
    fun comingBackAsksThePinCountsMissesAndTheAnswerResetsIt() {
        val id = secureChat()
        val (screen, ui) = open("uma", me, id, "pat")
        ui.type("123456")
        ui.unlocked()
        // Leaving and coming back through the lifecycle locks the screen again, so the PIN is
        // asked once more.
        screen.pause().stop().start().resume()
        ui.waitUntil { ui.hasText("输入密码") }
        ui.type("654321")
        ui.waitUntil { ui.hasText("验证失败，请重试") }
        // One wrong PIN is counted in the vault record; the correct PIN after it unlocks again.
        assertEquals(1, SecureChatVault.read(app, "uma", id)!!.optInt("failures"))
        ui.type("123456")
        ui.unlocked()

        // Locking by hand, then the recovery path: the right answer to 城市 leads to a new PIN,
        // which the stored record then accepts.
        ui.onNodeWithContentDescription("锁定加密聊天").performClick()
        ui.waitUntil { ui.hasText("忘记密码") }
        ui.onNodeWithText("忘记密码").performClick()
        ui.waitUntil { ui.hasText("安全问题：城市") }
        ui.type("上海")
        ui.waitUntil { ui.hasText("设置新的6位数字密码") }
        ui.type("111111", "111111")
        ui.unlocked()
        assertTrue(SecureChatVault.check(SecureChatVault.read(app, "uma", id)!!, "111111", false))
    }

    @Test
    fun reachingTheFailureLimitErasesTheConversationHere() {
        // With a limit of 2, the first wrong PIN only reports a failure and the second one erases.
        val id = secureChat(limit = 2)
        val message = runBlocking { LiveApi.request("messages", peer, JSONObject().put("conversationId", id).put("content", "旧消息")) }.getJSONObject("message")
        // A plain message from pat is merged into uma's local cache so the erase has a local copy
        // to remove.
        SecureChatCache.merge(app, "uma", id, listOf(message), null)
        val (_, ui) = open("uma", me, id, "pat")
        ui.type("000000")
        ui.waitUntil { ui.hasText("验证失败，请重试") }
        ui.type("000001")
        ui.waitUntil { ui.hasText("已按设置清除此会话的本机副本，请重新设置密码") && ui.hasText("为此会话设置6位数字密码，仅保存在本机") }
        assertFalse(SecureChatVault.protected(app, "uma", id))
        assertTrue(SecureChatCache.read(app, "uma", id).isEmpty())
        // The cache file is named by SecureChatVault.id for the account and conversation.
        assertFalse(File(app.filesDir, "encrypted-chat-cache/${SecureChatVault.id("uma", id)}.json").exists())
        // The erase also reaches the server, which records one clear under the key
        // "uma:<conversation id>".
        ui.waitUntil { server.contactRoutes.cleared["uma:$id"] == 1 }
    }

    @Test
    fun anEncryptedPictureSentHereThePeerPreviews() {
        val id = secureChat()
        // pat's own PIN record on the same device, used when pat opens the screen later in this
        // test.
        SecureChatVault.save(app, "pat", id, SecureChatVault.create("222222", "城市", "北京", 0, false))
        // A 40×30 blue PNG in the cache dir, handed to the screen below through a content URI.
        val picture = File(app.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val (screen, ui) = open("uma", me, id, "pat")
        ui.type("123456")
        ui.unlocked()
        ui.onNodeWithContentDescription("发送附件").performClick()
        ui.waitForIdle()
        val activity: Activity = screen.get()
        // The attachment button starts a picker for result; answering it with the picture's URI
        // feeds the picture to the screen.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.synonix.app.attachments/cache/${picture.name}")))
        ui.waitUntil { ui.hasText("确认并发送") }
        ui.onNodeWithText("确认并发送").performClick()
        ui.waitUntil { stored(id).size == 1 }
        val attachment = stored(id)[0].getJSONObject("attachment")
        // The upload went to "nas" storage.
        assertEquals("nas", attachment.getString("storage"))
        // Destroyed and dropped from screens now, so stop() doesn't destroy it a second time.
        screens.remove(screen.also { it.pause().stop().destroy() })

        // The same conversation from pat's side, with pat's token and uma as the other party.
        val (_, peerUi) = open("pat", peer, id, "uma")
        peerUi.type("222222")
        peerUi.unlocked()
        // The preview shows up in ImagePreviews under "pat|<attachment id>" once pat's screen has
        // loaded it.
        peerUi.waitUntil { ImagePreviews.values.containsKey("pat|${attachment.getString("id")}") }
        assertNotNull(peerUi.onAllNodesWithContentDescription("聊天图片，点按查看").fetchSemanticsNodes().singleOrNull())
        peerUi.screenshot(File("target/screenshots/secure-picture.png"))
    }
}
