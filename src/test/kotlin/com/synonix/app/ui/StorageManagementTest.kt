/*
 * Drives StorageManagementPage, hosted alone through ScreenHostActivity.host, against an
 * in-process ChatServer. Picked documents are described by PickedFiles, registered under the
 * authority "picked", while their bytes come from stream suppliers on the shadow ContentResolver;
 * save targets are byte buffers registered as output streams, so exported bytes can be compared.
 * answer() completes whichever picker the page started for result. Tests cover the local tab's
 * export, preview and view-only files, the two-step clearing of server attachments, a summary
 * missing its token, a drive upload that breaks and is retried, and applying for the plan.
 */
package com.synonix.app.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.synonix.app.AndroidKeyStoreStandIn
import com.synonix.app.ComposeDriver
import com.synonix.app.data.AttachmentCrypto
import com.synonix.app.data.FileTransfer
import com.synonix.app.data.LiveApi
import com.synonix.app.data.LiveFailure
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** Plays the document provider behind picked files: their names, sizes and types (the content comes from registered streams). */
class PickedFiles : ContentProvider() {
    /**
     * Keyed by the URI's last path segment; each value is the MIME type and the size in bytes,
     * filled in by pick().
     */
    val files = mutableMapOf<String, Pair<String, Long>>()
    override fun onCreate() = true
    /**
     * Null for a name pick() never recorded.
     */
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    /**
     * One row of display name and size for a known name, an empty cursor otherwise; projection,
     * selection and order are ignored.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { files[uri.lastPathSegment]?.let { addRow(arrayOf<Any?>(uri.lastPathSegment, it.second)) } }
    /**
     * Writes are not supported: insert gives null, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Storage management as settings opens it: received files on the phone, and the cloud side on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StorageManagementTest {
    private lateinit var server: ChatServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val picked = PickedFiles()

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = ChatServer().use()
        // The authority matches the URIs pick() builds, so the resolver sends their queries to
        // this provider.
        ShadowContentResolver.registerProviderInternal("picked", picked)
    }

    @After fun stop() = server.close()

    /**
     * The supplier runs on each open, so a retried upload gets a new stream; by default it is a
     * fresh stream over bytes, and the drive test passes one that builds a Link.
     */
    private fun pick(name: String, type: String, bytes: ByteArray, read: () -> InputStream = { bytes.inputStream() }): Uri =
        Uri.parse("content://picked/$name").also {
            picked.files[name] = type to bytes.size.toLong()
            shadowOf(app.contentResolver).registerInputStreamSupplier(it, read)
        }

    /**
     * host() sets ScreenHostActivity.current, which is read here after the call.
     */
    private fun open(): Pair<Activity, ComposeDriver> {
        val ui = ScreenHostActivity.host { StorageManagementPage {} }
        return ScreenHostActivity.current to ui
    }

    /** Answers the document picker the screen started with the given document. */
    private fun answer(activity: Activity, ui: ComposeDriver, document: Uri): Intent {
        // Waits for a started-for-result intent, pops it and replies RESULT_OK with the document;
        // the started intent is returned so callers can check extras such as EXTRA_TITLE.
        ui.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(document))
        return started.intent
    }

    private fun saveTarget(name: String) = Uri.parse("content://documents/$name").let { it to ByteArrayOutputStream().also { out -> shadowOf(app.contentResolver).registerOutputStream(it, out) } }

    /**
     * Unlike SecureChatTest, the body carries no type; secure only sets the encrypted flag.
     */
    private fun conversation(token: String, with: String, secure: Boolean = false) = runBlocking {
        LiveApi.request("conversations", token, JSONObject().put("account", with).put("encrypted", secure)).getJSONObject("conversation").getString("id")
    }

    @Test
    fun receivedFilesExportAndPreviewButProtectedOnesStay() {
        val peer = signUp("pat")
        val me = signUp("uma")
        server.accountRoutes.befriend(server, "pat", "uma")
        val id = conversation(peer, "uma")
        // 200000 seeded random bytes, so seed 3 gives the same content on every run.
        val report = Random(3).nextBytes(200_000)
        // A 40×30 PNG made with ImageIO on the JVM side.
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        runBlocking {
            // uma is registered with its token before the receive calls below act for uma.
            AttachmentCrypto.register("uma", me)
            // report.bin and photo.png go to the plain conversation; secret.bin goes to a second,
            // secure one, which makes it the one file expected to be view-only at first.
            val files = listOf(pick("report.bin", "application/octet-stream", report) to id, pick("photo.png", "image/png", photo) to id,
                pick("secret.bin", "application/octet-stream", ByteArray(100)) to conversation(peer, "uma", secure = true))
            for ((uri, chat) in files) {
                // pat sends each file to "nas", and uma receives it by attachment id, so it lands
                // among the local files the page lists.
                val sent = AttachmentCrypto.send(app, uri, "pat", "uma", peer, chat, "nas", true) {}
                FileTransfer.receive(app, "uma", me, sent.getJSONObject("attachment").getString("id"))
            }
        }
        val (activity, ui) = open()
        ui.onNodeWithText("本地文件").performClick()
        // photo.png is expected to be listed as photo.jpg.
        ui.waitUntil { ui.hasText("report.bin") && ui.hasText("photo.jpg") && ui.hasText("secret.bin") }
        // Exactly one view-only file while the plain conversation has no PIN: secret.bin.
        assertEquals(1, ui.onAllNodesWithText("仅查看").fetchSemanticsNodes().size)
        // A long press on report.bin starts a save picker whose title extra is the file name; the
        // saved buffer must then hold all 200000 bytes unchanged.
        ui.onNodeWithText("report.bin").performTouchInput { longClick() }
        val (target, saved) = saveTarget("report.bin")
        assertEquals("report.bin", answer(activity, ui, target).getStringExtra(Intent.EXTRA_TITLE))
        ui.waitUntil { saved.size() == report.size }
        assertArrayEquals(report, saved.toByteArray())

        // Tapping the picture opens its preview, closed again with 关闭.
        ui.onNodeWithText("photo.jpg").performClick()
        ui.waitUntil { ui.onAllNodes(hasContentDescription("接收的图片")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("关闭").performClick()

        // A PIN record on the plain conversation makes its two files view-only too, so after
        // reloading the count goes from 1 to 3.
        SecureChatVault.save(app, "uma", id, SecureChatVault.create("2468", "问题", "答案", 0, false))
        ui.onNodeWithContentDescription("重新读取").performClick()
        ui.waitUntil { ui.onAllNodesWithText("仅查看").fetchSemanticsNodes().size == 3 }
        // A view-only file shows the note that it can only be viewed on this device, and no picker
        // is started.
        ui.onAllNodesWithText("仅查看")[0].performClick()
        ui.waitUntil { ui.hasText("加密会话或阅后即焚的附件只能在本机查看") }
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun clearingAttachmentStorageTakesBothConfirmationsAndRemovesTheFiles() {
        val peer = signUp("ann")
        val me = signUp("bob")
        server.accountRoutes.befriend(server, "ann", "bob")
        // bob sends a 5000-byte file to ann; the attachment id is kept to fetch it after clearing.
        val id = runBlocking {
            AttachmentCrypto.register("ann", peer)
            AttachmentCrypto.send(app, pick("a.bin", "application/octet-stream", ByteArray(5000)), "bob", "ann", me, conversation(me, "ann"), "nas", true) {}
        }.getJSONObject("attachment").getString("id")
        val (_, ui) = open()
        ui.onNodeWithText("云端存储").performClick()
        // The button is enabled once the summary has loaded; runCatching turns the failing
        // assertion into another wait.
        ui.waitUntil { runCatching { ui.onNodeWithText("清空服务器附件存储").assertIsEnabled() }.isSuccess }
        ui.onNodeWithText("清空服务器附件存储").performClick()
        // The first confirmation names the count of bob's uploads, 1 here.
        ui.waitUntil { ui.hasText("将清空您上传的 1 个服务器聊天附件。不会删除聊天文字、个人云盘文件或已下载到手机的副本。") }
        ui.onNodeWithText("继续").performClick()
        ui.waitUntil { ui.hasText("再次确认永久删除") }
        // The final button stays disabled until the toggle is checked.
        ui.onNodeWithText("确认永久删除").assertIsNotEnabled()
        ui.onNode(isToggleable()).performClick()
        ui.onNodeWithText("确认永久删除").performClick()
        ui.waitUntil { ui.hasText("已清空 1 个服务器附件") }
        // Fetching the cleared attachment as ann now fails with a LiveFailure of status 404.
        val failure = runCatching { runBlocking { FileTransfer.receive(app, "ann", peer, id) } }.exceptionOrNull()
        assertEquals(404, (failure as LiveFailure).status)
    }

    @Test
    fun aSummaryWithoutItsTokenShowsAFailure() {
        signUp("bob")
        // The summary route is replaced by one that returns a count but no confirmationToken.
        server.route("files/storage-summary") { JSONObject().put("count", 1) }
        val (_, ui) = open()
        ui.onNodeWithText("云端存储").performClick()
        ui.waitUntil { runCatching { ui.onNodeWithText("清空服务器附件存储").assertIsEnabled() }.isSuccess }
        ui.onNodeWithText("清空服务器附件存储").performClick()
        // The page shows an error naming the missing confirmationToken, and the deletion question
        // never appears.
        ui.waitUntil { ui.onAllNodes(hasText("confirmationToken", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(ui.hasText("是否将文件永久删除？"))
    }

    /** The picked file as a slow link gives it: halfway it takes 300 ms, and while broken it stops at three quarters. */
    private class Link(private val data: ByteArray, private val broken: Boolean, private val gate: CountDownLatch) : InputStream() {
        /**
         * Offset of the next byte to hand out.
         */
        private var at = 0
        /**
         * Makes the halfway pause happen once, not on every read at that offset.
         */
        private var waited = false
        /**
         * Single-byte reads go through the bulk read; the mask gives 0..255, so a byte of -1 is
         * not taken for the end of the stream.
         */
        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 255 }
        override fun read(target: ByteArray, offset: Int, length: Int): Int {
            // Sleeps 300 ms once, when exactly half has been read.
            if (at == data.size / 2 && !waited) { waited = true; SystemClock.sleep(300) }
            // While broken, any read at or past three quarters waits for the gate and then throws.
            if (broken && at >= data.size * 3 / 4) { gate.await(); throw IOException("连接中断") }
            if (at == data.size) return -1
            // Reads stop at the half mark so at lands exactly on data.size / 2, which the pause
            // check needs. With 400000 bytes and reads asking for 8192, the first half ends at
            // 200000; after that reads run toward the end, so at reaches 200000 + 13 × 8192 =
            // 306496 and the next read meets the three-quarter check at 300000.
            val n = minOf(length, (if (at < data.size / 2) data.size / 2 else data.size) - at)
            System.arraycopy(data, at, target, offset, n)
            at += n
            return n
        }
    }

    @Test
    fun cloudDriveUploadsWithProgressRetriesDownloadsAndDeletes() {
        signUp("cleo")
        // 400000 seeded random bytes, seed 5.
        val data = Random(5).nextBytes(400_000)
        // Holds the broken stream at three quarters until the test has seen progress on screen.
        val gate = CountDownLatch(1)
        var broken = true
        // The lambda reads broken each time a stream is opened, so the first upload gets a
        // breaking Link and the retry after broken = false gets a whole one.
        val file = pick("notes.bin", "application/octet-stream", data) { Link(data, broken, gate) }
        val (activity, ui) = open()
        ui.onNodeWithText("云端存储").performClick()
        ui.waitUntil { ui.hasText("启用 ZJRawCloud 云盘") }
        // Enables the drive through the page and its confirmation, leaving an empty file list.
        ui.onNodeWithText("启用 ZJRawCloud 云盘").performClick()
        ui.onNodeWithText("启用").performClick()
        ui.waitUntil { ui.hasText("云盘中还没有文件") }

        ui.onNodeWithText("上传文件").performClick()
        answer(activity, ui, file)
        // Matches text such as 正在上传 · 42%: exactly two digits, from 10 to 99.
        val progress = SemanticsMatcher("upload progress") { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("正在上传 · [1-9]\\d%").matches(it.text) } }
        ui.waitUntil { ui.onAllNodes(progress).fetchSemanticsNodes().isNotEmpty() }
        // Releasing the gate lets the broken read throw, which the page shows as a failed
        // transfer.
        gate.countDown()
        ui.waitUntil { ui.hasText("传输失败") }
        broken = false
        ui.onNodeWithText("重试").performClick()
        // The retry opens the file again and runs to completion.
        ui.waitUntil { ui.hasText("上传完成") }
        ui.onNodeWithContentDescription("返回").performClick()

        ui.waitUntil { ui.hasText("notes.bin") }
        // Download asks for a save target; the bytes written there must equal the uploaded data.
        ui.onNodeWithText("notes.bin").performClick()
        ui.onNodeWithText("下载").performClick()
        val (target, saved) = saveTarget("notes.bin")
        answer(activity, ui, target)
        ui.waitUntil { ui.hasText("下载完成") }
        assertArrayEquals(data, saved.toByteArray())
        ui.onNodeWithContentDescription("返回").performClick()

        ui.waitUntil { ui.hasText("notes.bin") }
        // Deleting asks for confirmation; afterwards the page shows an empty drive and the server
        // holds no files for cleo.
        ui.onNodeWithContentDescription("删除「notes.bin」").performClick()
        ui.onNodeWithText("删除").performClick()
        ui.waitUntil { ui.hasText("文件已删除") && ui.hasText("云盘中还没有文件") }
        assertTrue(server.cloudRoutes.drives.getValue("cleo").files.isEmpty())
    }

    @Test
    fun applyingForThePlanLeavesAnUnpaidOrderAndTheQuota() {
        signUp("dora")
        // The drive is enabled on the server directly, so the page opens straight into it.
        server.cloudRoutes.drive(server.accounts.getValue("dora")).enabled = true
        val (_, ui) = open()
        ui.onNodeWithText("云端存储").performClick()
        ui.waitUntil { ui.hasText("打开 ZJRawCloud") }
        ui.onNodeWithText("打开 ZJRawCloud").performClick()
        ui.onNodeWithContentDescription("云盘设置").performClick()
        ui.waitUntil { runCatching { ui.onNodeWithText("申请开通").assertIsEnabled() }.isSuccess }
        // The quota starts at 0 B used of 5.0 GB.
        assertTrue(ui.hasText("已用 0 B / 5.0 GB"))
        ui.onNodeWithText("申请开通").performClick()
        ui.onNodeWithText("提交申请").performClick()
        // Submitting leaves a pending order, shown with its order number, and disables the apply
        // button.
        ui.waitUntil { ui.hasText("申请待处理 · 等待后台确认付款") && ui.hasText("ZJ-000001") }
        ui.onNodeWithText("申请开通").assertIsNotEnabled()
        assertEquals("pending", server.cloudRoutes.drives.getValue("dora").orders.single().getString("status"))
        // The quota is unchanged while the order is unpaid.
        assertTrue(ui.hasText("已用 0 B / 5.0 GB"))
    }
}
