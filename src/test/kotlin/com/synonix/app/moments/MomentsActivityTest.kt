/*
 * Drives MomentsActivity through Compose against a ChatServer, with accounts made by `signUp`.
 * Each `signUp` saves its token, so the app acts as the account created last; `actAs` switches to
 * another account. Moments are posted and feeds are read straight through LiveApi, so the test can
 * arrange and check server state apart from the UI. `answerPicker` completes the activity's
 * pending picker. The tests cover feed tabs by audience, publishing with an image, likes,
 * comments, owner settings and deletion, saving a full-screen image, subscribing, reporting,
 * muting an author, and opening a contact's moments.
 */
package com.synonix.app.moments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.synonix.app.ComposeDriver
import com.synonix.app.NotificationEntryActivity
import com.synonix.app.ui.CompleteContactCardPage
import com.synonix.app.data.LiveApi
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config

/** A tall screen, so a whole moment card and the publish dialog fit on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MomentsActivityTest {
    private lateinit var server: ChatServer
    /**
     * Read through a getter, so each use gets the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    /**
     * The 8×6 size matches the `imageWidth` and `imageHeight` that `post` sends.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Publishes through the API with the given token and returns the new moment's id.
     */
    private fun post(token: String, caption: String, audience: String = "public", image: ByteArray? = null, allowDownload: Boolean = false): String = runBlocking {
        val body = JSONObject().put("caption", caption).put("audience", audience).put("allowDownload", allowDownload)
        if (image != null) body.put("image", Base64.encodeToString(image, Base64.NO_WRAP)).put("imageWidth", 8).put("imageHeight", 6)
        LiveApi.request("moments", token, body).getString("id")
    }

    /** Makes token the saved session, as signing in does. */
    private fun actAs(token: String) = runBlocking { PrefsRepository(app).saveToken(token, "{}") }

    /** Straight from the server: the app's page cache locks across its requests, which resume on this (main) thread. */
    private fun feed(token: String, scope: String) = runBlocking { parseMoments(LiveApi.request("moments?scope=$scope", token)) }

    private fun open(vararg extras: Pair<String, String>): Pair<MomentsActivity, ComposeDriver> {
        val intent = Intent(app, MomentsActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        val activity = Robolectric.buildActivity(MomentsActivity::class.java, intent).setup().get()
        return activity to ComposeDriver(activity)
    }

    /** Answers the activity's pending picker with uri. */
    private fun answerPicker(activity: Activity, uri: Uri) {
        // Takes the activity's pending picker request and answers it with RESULT_OK and the uri as
        // its data.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun tabsShowPublicToAllFriendsOnlyToFriendsAndMine() {
        // Ann posts one public and one friends-only moment. Cat stays a stranger, and ben, signed
        // up last, is the session and ann's friend.
        val ann = signUp("ann")
        post(ann, "大家好")
        post(ann, "只给朋友", "friends")
        val cat = signUp("cat")
        signUp("ben")
        server.accountRoutes.befriend(server, "ann", "ben")
        val (activity, ui) = open()
        ui.waitUntil { ui.hasText("来自ann 昵称") }
        // The public tab shows ben one card from ann; the friends tab shows both of her moments;
        // and "mine" is empty, because ben has posted nothing.
        assertEquals(1, ui.onAllNodesWithText("来自ann 昵称").fetchSemanticsNodes().size)
        ui.onNodeWithText("好友圈").performClick()
        ui.waitUntil { ui.onAllNodesWithText("来自ann 昵称").fetchSemanticsNodes().size == 2 }
        ui.onNodeWithText("我的").performClick()
        ui.waitUntil { ui.hasText("暂无发布的动态") }
        // A stranger sees only the public caption across the public and friends feeds.
        assertEquals(listOf("大家好"), feed(cat, "public").map { it.caption } + feed(cat, "friends").map { it.caption })
        assertEquals(2, feed(ann, "mine").size)
        ui.onNodeWithText("站内信").performClick()
        ui.waitForIdle()
        // The in-app messages button ("站内信") must launch NotificationEntryActivity.
        assertEquals(NotificationEntryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun publishTextWithPickedImagePublicBlurredDownloadable() {
        signUp("ann")
        val (activity, ui) = open()
        ui.waitForIdle()
        ui.onNodeWithContentDescription("发布动态").performClick()
        ui.waitForIdle()
        // Publish stays disabled until an image has been picked and compressed.
        ui.onNodeWithText("发布").assertIsNotEnabled()
        ui.onNodeWithText("选择图片").performClick()
        val picked = File(app.cacheDir, "picked.jpg").apply { writeBytes(jpeg()) }
        answerPicker(activity, Uri.fromFile(picked))
        ui.waitUntil { ui.onAllNodes(hasText("已压缩至", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("发布").assertIsEnabled()
        ui.onNodeWithText("分享此刻（0/500）").performTextInput("海边")
        // The toggles are queried again before each click, and all are turned on. The asserts
        // below show this leaves the moment blurred and downloadable.
        ui.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach { ui.onAllNodes(isToggleable())[it].performClick() }
        ui.onNodeWithText("发布").performClick()
        ui.waitUntil { ui.hasText("来自ann 昵称") }
        val moment = server.momentRoutes.moments.values.single()
        assertEquals("海边" to "public", moment.caption to moment.audience)
        assertTrue(moment.blurred && moment.allowDownload && moment.image != null)
    }

    @Test
    fun likeCommentThenOwnerDeletesAndChangesSettings() {
        val ann = signUp("ann")
        val id = post(ann, "第一条")
        val ben = signUp("ben")
        // `var`, because `ui` is replaced after the switch to ann.
        var (_, ui) = open()
        ui.waitUntil { ui.hasText("来自ann 昵称") }
        ui.onNodeWithContentDescription("点赞").performClick()
        // The server's liked feed must hold one moment after the first tap and none after the
        // second.
        ui.waitUntil { feed(ben, "liked").size == 1 }
        ui.onNodeWithContentDescription("点赞").performClick()
        ui.waitUntil { feed(ben, "liked").isEmpty() }
        ui.onNodeWithText("点击查看").performClick()
        ui.waitForIdle()
        ui.onNodeWithText("写评论").performTextInput("真好看")
        ui.onNodeWithText("发送评论").performClick()
        ui.waitUntil { ui.hasText("评论区 · 1") }
        // The comment is stored under ben's nickname.
        assertEquals("ben 昵称", feed(ann, "mine").single().comments.single().handle)

        actAs(ann)
        // Opening with a `momentId` extra goes straight to that moment, now as its owner.
        ui = open("momentId" to id).second
        ui.waitUntil { ui.hasText("这是公开动态") }
        ui.onNodeWithText("这是公开动态").performClick()
        ui.onNodeWithText("允许下载图片").performClick()
        ui.waitUntil { feed(ann, "mine").single().allowDownload }
        ui.onNodeWithText("这是公开动态").performClick()
        ui.onNodeWithText("设置为好友动态").performClick()
        ui.waitUntil { ui.hasText("这是好友动态") }
        // Once the moment is friends-only, ben, who is not ann's friend, no longer sees it in the
        // public feed.
        assertTrue(feed(ben, "public").isEmpty())
        ui.onNodeWithText("删除").performClick()
        // The second "删除" node is the confirm button in the delete dialog.
        ui.onAllNodesWithText("删除")[1].performClick()
        ui.waitUntil { ui.hasText("动态已删除或您无权查看") }
        assertTrue(server.momentRoutes.moments.isEmpty())
    }

    @Test
    fun detailOpensImageFullScreenAndSavesWhenAllowed() {
        val ann = signUp("ann")
        val image = jpeg()
        val id = post(ann, "看图", image = image, allowDownload = true)
        signUp("ben")
        val (activity, ui) = open("momentId" to id)
        ui.waitUntil { ui.onAllNodes(hasContentDescription("动态图片")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("动态图片").performClick()
        ui.waitForIdle()
        ui.onNodeWithText("保存图片").performClick()
        val target = Uri.parse("content://documents/saved.jpg")
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(target, saved)
        // The save is answered with a content uri whose output the shadow resolver captures.
        answerPicker(activity, target)
        ui.waitUntil { ui.hasText("图片已保存") }
        // The saved bytes must match the uploaded JPEG exactly.
        assertTrue(image.contentEquals(saved.toByteArray()))
        server.momentRoutes.moments.getValue(id).allowDownload = false
        // After download is turned off on the server, another account's download request gets a
        // 403.
        assertEquals(403, runCatching { runBlocking { LiveApi.request("moments/download?id=$id", signUp("cat")) } }
            .exceptionOrNull().let { (it as com.synonix.app.data.LiveFailure).status })
    }

    @Test
    fun subscribeReportMuteAndUnmuteAnAuthor() {
        val ann = signUp("ann")
        post(ann, "订阅我")
        signUp("ben")
        val (_, ui) = open()
        ui.waitUntil { ui.hasText("点击查看") }
        ui.onNodeWithText("点击查看").performClick()
        ui.waitForIdle()
        ui.onNodeWithText("订阅动态").performClick()
        ui.waitUntil { ui.hasText("已订阅") }
        // The first report gets the number R000001. The second, made while that one is pending,
        // returns the same number instead of creating a new one.
        repeat(2) {
            ui.onNodeWithText("举报").performClick()
            ui.waitForIdle()
            ui.onNodeWithText("举报原因").performTextInput("广告骚扰")
            ui.onNodeWithText("提交举报").performClick()
            ui.waitUntil { ui.hasText(if (it == 0) "举报已提交，编号：R000001" else "已有待处理举报，编号：R000001") }
        }
        // Muting the author ("不看访客") empties the feed until the author is restored under "我的".
        ui.onNodeWithText("不看访客").performClick()
        ui.waitUntil { ui.hasText("暂无动态") }
        ui.onNodeWithContentDescription("返回").performClick()
        ui.onNodeWithText("我的").performClick()
        ui.waitUntil { ui.hasText("恢复查看") }
        ui.onNodeWithText("恢复查看").performClick()
        ui.waitUntil { !ui.hasText("不看的作者") }
        ui.onNodeWithText("广场").performClick()
        ui.waitUntil { ui.hasText("来自ann 昵称") }
    }

    @Test
    fun contactCardOpensThatContactsMoments() {
        val ann = signUp("ann")
        post(ann, "给朋友看", "friends")
        val ben = signUp("ben")
        server.accountRoutes.befriend(server, "ann", "ben")
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A contact card for ann, opened with ben's token, launches MomentsActivity with its own
        // intent. That screen lists ann's moments and has no square ("广场") tab.
        host.setContent { CompleteContactCardPage("ann", "安", ben) {} }
        val card = ComposeDriver(host)
        card.waitUntil { card.hasText("Ta 的朋友圈") }
        card.onNodeWithText("Ta 的朋友圈").performClick()
        val intent = shadowOf(host).nextStartedActivity
        val ui = ComposeDriver(Robolectric.buildActivity(MomentsActivity::class.java, intent).setup().get())
        ui.waitUntil { ui.hasText("来自ann 昵称") }
        assertTrue(ui.onAllNodes(hasText("的动态", substring = true)).fetchSemanticsNodes().isNotEmpty())
        assertFalse(ui.hasText("广场"))
    }
}
