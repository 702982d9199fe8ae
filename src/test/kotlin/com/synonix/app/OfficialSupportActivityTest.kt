/*
 * Tests the support page and the crash diagnostic it can attach to a message. supportDiagnostic
 * reads the pending crash file, keeps the exception class and its stack frames, and drops the
 * exception message. The send test records a real uncaught crash, checks that an empty message
 * sends nothing, and checks that an attachment that fails to load blocks sending until it is
 * removed. It then sends one message with a picture and the diagnostic, posts a staff reply with a
 * file, and saves that file through a document picker. Pictures and saved files are exchanged as
 * cache files behind content URIs served by the app's file provider.
 */
package com.synonix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.synonix.app.data.signUp
import com.synonix.app.ui.CrashLogBridge
import com.synonix.app.ui.supportDiagnostic
import com.synonix.server.ChatServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfficialSupportActivityTest {
    private lateinit var server: ChatServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    /** Answers the activity's last started picker with a file under the app's cache, served by its FileProvider. */
    private fun answerPicker(activity: Activity, name: String) {
        val started = shadowOf(activity).nextStartedActivityForResult
        // The path segment after the authority has to match the provider's cache mapping for the
        // file to be opened.
        val uri = Uri.parse("content://com.synonix.app.attachments/cache/$name")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aStackInTheUsualFormatKeepsItsHeaderAndFramesButNotTheMessage() {
        // stackTraceToString gives the class and message as the first line, then tab-indented
        // frames. The check expects the class alone, then a newline and at with no tab, so the
        // message and the indentation are both removed.
        File(app.filesDir, "pending-crash.json").writeText(JSONObject().put("stack", IllegalStateException("secret detail").stackTraceToString()).toString())
        val diagnostic = supportDiagnostic(app)
        assertEquals("crash", diagnostic.getString("kind"))
        assertTrue(diagnostic.getString("stack").startsWith("java.lang.IllegalStateException\nat com.synonix.app.OfficialSupportActivityTest."))
        assertFalse(diagnostic.getString("stack").contains("secret detail"))
    }

    @Test
    fun sendsOnceWithPictureAndDiagnosticThenSavesTheStaffReplysFile() {
        signUp("ann")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Installing the crash bridge swaps the default uncaught-exception handler, so the
        // previous handler is saved first and restored afterwards, which keeps the swap from
        // reaching other tests.
        CrashLogBridge.install(app)
        // join waits until the crash handler has run before the page is opened.
        Thread { throw IllegalStateException("secret detail") }.apply { start(); join() }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        // An 8 by 8 PNG is enough for a real image that the picker answer below can point to.
        File(app.cacheDir, "shot.png").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val controller = Robolectric.buildActivity(OfficialSupportActivity::class.java).setup()
        val activity = controller.get()
        val ui = ComposeDriver(activity)
        ui.waitUntil { ui.hasText("开始留言") }
        ui.onNodeWithText("开始留言").performClick()
        ui.onNodeWithText("发送").performClick()
        ui.waitForIdle()
        // Pressing send with nothing written must not create a thread on the server.
        assertTrue(server.inboxRoutes.threads["ann"].isNullOrEmpty())

        ui.onNodeWithText("留言内容").performTextInput("登录后闪退")
        ui.onNodeWithText("添加图片").performClick()
        answerPicker(activity, "shot.png")
        ui.onNodeWithText("添加图片").performClick()
        // missing.png is never written, so this attachment fails to load.
        answerPicker(activity, "missing.png")
        ui.onNodeWithText("附加诊断日志").performClick()
        ui.onNodeWithText("附加到留言").performClick()
        ui.onNodeWithText("发送").performClick()
        // The failed attachment blocks sending and shows an error containing No such file.
        ui.waitUntil { ui.onAllNodes(hasText("No such file", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Index 1 is the second attachment, the missing file, so only the picture is left.
        ui.onAllNodesWithText("移除")[1].performClick()
        ui.onNodeWithText("发送").performClick()
        ui.waitUntil { ui.hasText("我的留言") }
        val sent = server.inboxRoutes.threads.getValue("ann").single()
        // Exactly one file upload shows that the removed attachment was never sent.
        assertEquals(1, server.inboxRoutes.files.size)
        assertEquals("shot.png", sent.getJSONArray("files").getJSONObject(0).getString("name"))
        val stack = sent.getJSONObject("diagnostic").getString("stack")
        assertTrue(stack.startsWith("java.lang.IllegalStateException\nat "))
        assertFalse(stack.contains("secret detail"))

        server.inboxRoutes.reply("ann", "已修复，请看说明", "fix.txt", "更新到最新版本".toByteArray())
        // Pausing and resuming makes the page reload the thread, which brings in the staff reply
        // posted on the server.
        controller.pause().resume()
        // Scrolling fails until the reply is in the list, so the wait retries it.
        ui.waitUntil { runCatching { ui.onNode(hasScrollAction()).performScrollToNode(hasText("已修复，请看说明")) }.isSuccess }
        ui.screenshot(File("target/screenshots/support-thread.png"))
        ui.onNodeWithText("fix.txt", substring = true).performClick()
        // Tapping the reply's file opens a save picker, which is answered with saved.txt in the
        // cache.
        answerPicker(activity, "saved.txt")
        val saved = File(app.cacheDir, "saved.txt")
        ui.waitUntil { saved.exists() && saved.length() > 0 }
        assertEquals("更新到最新版本", saved.readText())
    }
}
