/*
 * Drives the chat screen under Robolectric against an in-process ChatServer while the test posts
 * and reads as the other side of the conversation. The screen shows the chat with "pat", and every
 * LiveApi call the test makes uses pat's token. start() signs up both accounts and befriends them
 * before any test runs. Each test then fetches the conversation id and opens ChatHostActivity
 * through host(), which records the controller so stop() can end the screen before the server
 * closes. Checks look both at the Compose tree through ComposeDriver and at the server's stored
 * message list, so a message is seen as sent, stored and shown.
 */
package com.synonix.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.synonix.app.AndroidKeyStoreStandIn
import com.synonix.app.ComposeDriver
import com.synonix.app.data.AttachmentCrypto
import com.synonix.app.data.E2EEMessaging
import com.synonix.app.data.FileTransfer
import com.synonix.app.data.LiveApi
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import com.synonix.server.Failure
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Hosts the chat screen as the chat_detail route does, for the contact in the intent. */
class ChatHostActivity : ComponentActivity() {
    /**
     * The "contact" extra is required: without it the !! throws before any content is set. The two
     * trailing lambdas are empty, so those callbacks do nothing in this host.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { EnhancedLiveChatDetail(PrefsRepository(this), intent.getStringExtra("contact")!!, "Pat", {}, {}) }
    }
}

/** The signed-in account "uma" chats on screen with "pat", who acts through the server. */
@RunWith(RobolectricTestRunner::class)
class LiveChatTest {
    private lateinit var server: ChatServer
    /**
     * peer and me hold the tokens returned by signUp for pat and uma. peer is the token used for
     * every LiveApi call and the key registration on pat's side.
     */
    private lateinit var peer: String
    private lateinit var me: String
    /**
     * This is a getter, so each use returns the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The order of the steps matters: befriend names both accounts, so it runs only after signUp
     * has created each of them.
     */
    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = ChatServer().use()
        peer = signUp("pat")
        me = signUp("uma")
        server.accountRoutes.befriend(server, "pat", "uma")
    }

    /**
     * Every controller built by host() is added here, so stop() can end each screen this test
     * opened.
     */
    private val screens = mutableListOf<ActivityController<ChatHostActivity>>()

    /** Closes the screens first, so no update loop outlives its test. */
    @After fun stop() {
        // Each screen goes through pause, stop and destroy, the order an activity takes when it
        // leaves.
        screens.forEach { it.pause().stop().destroy() }
        server.close()
    }

    /**
     * Asks the server, as pat, for the conversation with uma and returns its id. Tests call this
     * before open(), so anything posted to it is already there when the screen first loads.
     */
    private fun conversation() = runBlocking {
        LiveApi.request("conversations", peer, JSONObject().put("account", "uma")).getJSONObject("conversation").getString("id")
    }

    /**
     * Posts a text message as pat and returns the server's message object, whose id a later reply
     * is checked against. The put calls change extra in place, so a caller can pass in extra
     * fields such as an encrypted payload.
     */
    private fun post(id: String, text: String, extra: JSONObject = JSONObject()) = runBlocking {
        LiveApi.request("messages", peer, extra.put("conversationId", id).put("type", "text").put("content", text)).getJSONObject("message")
    }

    /**
     * Reads the server's live message list directly, so waits can poll it without an API call.
     * getValue throws if the id is unknown.
     */
    private fun stored(id: String) = server.conversationRoutes.conversations.getValue(id).messages

    /**
     * Builds ChatHostActivity for contact "pat", runs the full setup lifecycle and records the
     * controller for teardown.
     */
    private fun host() = Robolectric.buildActivity(ChatHostActivity::class.java, Intent().putExtra("contact", "pat")).also { screens += it }.setup().get()

    /**
     * Returns only once a node containing 实时同步中 is present, so tests act on a screen whose status
     * line has settled.
     */
    private fun open(): Pair<ChatHostActivity, ComposeDriver> {
        val activity = host()
        val ui = ComposeDriver(activity)
        ui.waitUntil { ui.onAllNodes(hasText("实时同步中", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        return activity to ui
    }

    /**
     * Types into the only editable field and taps the node described as 发送. It then waits until
     * the 输入消息 text shows again, taken as a sign the field has been cleared.
     */
    private fun ComposeDriver.send(text: String) {
        onNode(hasSetTextAction()).performTextInput(text)
        onNodeWithContentDescription("发送").performClick()
        waitUntil { hasText("输入消息") }
    }

    /** Opens the tools tray and the attachment source dialog, and picks the option. */
    private fun ComposeDriver.attach(option: String) {
        // The tray toggle is tapped only when it is present, so attach works whether or not the
        // tray is already open.
        if (onAllNodesWithContentDescription("上滑展开聊天工具").fetchSemanticsNodes().isNotEmpty()) onNodeWithContentDescription("上滑展开聊天工具").performClick()
        onNodeWithText("加密附件").performClick()
        onNodeWithText(option).performClick()
        waitForIdle()
    }

    /**
     * Starts the pick through the 文件 option and answers the request the screen launched with the
     * file's Uri, as if the user had chosen it. It then confirms with 发送加密附件 once that button
     * appears.
     */
    private fun ComposeDriver.pickFile(activity: Activity, file: File) {
        attach("文件")
        // nextStartedActivityForResult takes the intent the screen started, and receiveResult
        // needs that same intent to send the result back to the code that launched it.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { hasText("发送加密附件") }
        onNodeWithText("发送加密附件").performClick()
    }

    @Test
    fun historyTextAndLiveUpdates() {
        val id = conversation()
        // This message is posted before the screen opens, so it can appear only through the
        // history load.
        post(id, "早上好")
        val (_, ui) = open()
        ui.waitUntil { ui.hasText("早上好") }
        // Tapping send with an empty field must create nothing, so the count stays at the one
        // message posted earlier.
        ui.onNodeWithContentDescription("发送").performClick()
        ui.waitForIdle()
        assertEquals(1, stored(id).size)
        ui.send("收到")
        // Waits for both the server copy and the bubble on screen. Index 1 is uma's reply, which
        // follows pat's first post.
        ui.waitUntil { stored(id).size == 2 && ui.hasText("收到") }
        assertEquals("uma", stored(id)[1].getString("sender"))
        // Posted while the screen is open, so this message can reach the screen only as a live
        // update.
        post(id, "再见")
        ui.waitUntil { ui.hasText("再见") }
    }

    @Test
    fun withoutTheUpdatesFeedHistoryIsPolled() {
        val id = conversation()
        // Making the updates route fail with a 404 takes the feed away. The later post must still
        // appear, which leaves only polling of the history to bring it.
        server.route("updates") { throw Failure(404, "没有这个接口：updates") }
        val ui = ComposeDriver(host())
        ui.waitUntil { ui.onAllNodes(hasText("已连接", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        post(id, "还在吗")
        ui.waitUntil { ui.hasText("还在吗") }
    }

    @Test
    fun textsTravelEndToEndEncrypted() {
        val id = conversation()
        // Both accounts register keys before the screen opens, so each has a key before any text
        // is sent.
        runBlocking { AttachmentCrypto.register("pat", peer); AttachmentCrypto.register("uma", me) }
        val (_, ui) = open()
        ui.send("只给你看")
        ui.waitUntil { stored(id).size == 1 }
        val sent = stored(id)[0]
        // The whole stored JSON, not just its content field, must lack the plain text. Only
        // decrypting the encrypted object as pat gets it back.
        assertFalse(sent.toString().contains("只给你看"))
        assertEquals("只给你看", runBlocking { E2EEMessaging.decrypt(sent.getJSONObject("encrypted"), "pat") })
        // Fetches uma's public key as pat to encrypt the reply. The content field carries only a
        // placeholder, so the screen has to decrypt the encrypted object to show 回你一句.
        val key = runBlocking { LiveApi.request("security/keys?account=uma", peer).getJSONObject("key").getString("publicKey") }
        post(id, "[E2EE 加密消息]", JSONObject().put("encrypted", runBlocking { E2EEMessaging.encrypt("回你一句", key) }))
        ui.waitUntil { ui.hasText("回你一句") }
    }

    @Test
    fun replyCarriesAndShowsTheQuote() {
        val id = conversation()
        val original = post(id, "周五开会吗")
        val (_, ui) = open()
        ui.waitUntil { ui.hasText("周五开会吗") }
        // A long press on the bubble opens its menu. Choosing 回复 attaches the quote, which the
        // 取消引用 control confirms.
        ui.onNodeWithText("周五开会吗").performTouchInput { longClick() }
        ui.waitUntil { ui.hasText("回复") }
        ui.onNodeWithText("回复").performClick()
        ui.waitUntil { ui.hasText("取消引用") }
        ui.send("开")
        ui.waitUntil { stored(id).size == 2 }
        // The stored reply must point at the original through the id the server gave it.
        assertEquals(original.getString("id"), stored(id)[1].getJSONObject("replyTo").getString("id"))
        // Two nodes carry the original text: the original bubble and the quote shown with the
        // reply.
        ui.waitUntil { ui.onAllNodesWithText("周五开会吗").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun receivedAttachmentSavesByteForByte() {
        val id = conversation()
        // A seeded generator makes 1,500,000 bytes that are the same on every run. The final
        // byte-for-byte check compares against this array.
        val bytes = Random(7).nextBytes(1_500_000)
        val source = File(app.cacheDir, "report.bin").apply { writeBytes(bytes) }
        runBlocking {
            AttachmentCrypto.register("uma", me)
            // Pat sends the file to uma with storage "nas", after uma's key has been registered.
            AttachmentCrypto.send(app, Uri.fromFile(source), "pat", "uma", peer, id, "nas", true) {}
        }
        val (activity, ui) = open()
        ui.waitUntil { ui.hasText("另存到…") }
        ui.onNodeWithText("另存到…").performClick()
        // Waits until tapping 另存到… has launched a request, then takes it so its action can be
        // checked.
        ui.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        val target = Uri.parse("content://documents/saved.bin")
        // Registering an output stream for the target Uri catches everything the screen writes
        // there, so saved ends up holding the plain bytes.
        val saved = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(target, it) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(target))
        ui.waitUntil { ui.hasText("已另存为明文文件") }
        assertArrayEquals(bytes, saved.toByteArray())
    }

    @Test
    fun pickedFilesSendAfterOneConsentAndOversizeIsRefused() {
        val id = conversation()
        runBlocking { AttachmentCrypto.register("pat", peer) }
        val (activity, ui) = open()
        // The file is 16 × 1024 × 1024 + 1 bytes, one byte over 16 MiB, and the test expects it to
        // be refused.
        ui.pickFile(activity, File(app.cacheDir, "big.bin").apply { writeBytes(ByteArray(16 * 1024 * 1024 + 1)) })
        ui.waitUntil { ui.hasText("仅临时中转") }
        // Answers the storage consent dialog that the first attachment raises.
        ui.onNodeWithText("仅临时中转").performClick()
        // The longer 60 000 ms wait leaves time for the oversized file to be handled before its
        // refusal shows.
        ui.waitUntil(60_000) { ui.hasText("附件未确认：文件超过大小上限") }
        val small = File(app.cacheDir, "notes.txt").apply { writeBytes(Random(3).nextBytes(200_000)) }
        ui.pickFile(activity, small)
        ui.waitUntil { stored(id).size == 1 }
        // The second file is sent without the storage terms appearing again, because consent was
        // given once already.
        assertFalse(ui.hasText("加密附件存储条款"))
        val attachment = stored(id)[0].getJSONObject("attachment")
        // The relay-only choice is stored as "endpoints". The file is then received and decrypted
        // as pat and must match the source exactly.
        assertEquals("endpoints", attachment.getString("storage"))
        val received = runBlocking { FileTransfer.receive(app, "pat", peer, attachment.getString("id")) }
        assertArrayEquals(small.readBytes(), runBlocking { AttachmentCrypto.materialize(app, received) }.first.readBytes())
    }

    @Test
    fun customGifSendsAndShowsAnimated() {
        val id = conversation()
        runBlocking { AttachmentCrypto.register("pat", peer) }
        // Writes a small GIF, given as Base64, to custom-gifs/wave.gif under filesDir, so the GIF
        // picker has a custom entry to offer.
        File(app.filesDir, "custom-gifs").apply { mkdirs() }.resolve("wave.gif")
            .writeBytes(Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", Base64.DEFAULT))
        val (_, ui) = open()
        ui.attach("GIF")
        ui.waitUntil { ui.hasText("使用") }
        ui.onNodeWithText("使用").performClick()
        ui.waitUntil { ui.hasText("发送加密附件") }
        ui.onNodeWithText("发送加密附件").performClick()
        ui.waitUntil { ui.hasText("同意并由服务器保存") }
        // This time the server-storage option is chosen, which the final check sees as storage
        // "nas".
        ui.onNodeWithText("同意并由服务器保存").performClick()
        // The sent GIF counts as shown once a node described as GIF 动图 exists.
        ui.waitUntil { ui.onAllNodesWithContentDescription("GIF 动图").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("nas", stored(id)[0].getJSONObject("attachment").getString("storage"))
    }
}
