/*
 * Exercises the profile tab, the settings page, the e-mail gates and the profile editor against an
 * in-process ChatServer. Each composable is hosted through ScreenHostActivity.host and driven with
 * ComposeDriver. Tests sign accounts up, then set server state directly, such as avatars, e-mail,
 * pending mail codes and muted authors, before the screen loads. Results are read back from the
 * server's maps or from PrefsRepository. refused() treats a 401 from auth/me as the sign that a
 * token is no longer accepted.
 */
package com.synonix.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synonix.app.ComposeDriver
import com.synonix.app.M3EAppTheme
import com.synonix.app.data.ApiClient
import com.synonix.app.data.ClientState
import com.synonix.app.data.LiveApi
import com.synonix.app.data.LiveFailure
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import com.synonix.server.Conversation
import com.synonix.server.ProfileRoutes
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.flow.first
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
    private lateinit var server: ChatServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new PrefsRepository is made on every access, and each one uses the current application.
     */
    private val repository get() = PrefsRepository(app)

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    private fun host(content: @Composable () -> Unit) = ScreenHostActivity.host(content)

    /**
     * Scrolls the node into view first where it can. runCatching swallows the failure for nodes
     * that cannot scroll, and the click still runs.
     */
    private fun ComposeDriver.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Waits until the settings page shows the e-mail notice and the device list, which load above its choices: a tap while they push the page down is lost. */
    private fun ComposeDriver.loaded(devices: Int = 1) = waitUntil { hasText("去验证") && hasText("登录设备（$devices 台在线）") }

    /**
     * Returns an 8×8 solid red PNG as Base64 text, used as a server avatar or decoded back into a
     * picker file.
     */
    private fun png(): String = ByteArrayOutputStream().use {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        Base64.getEncoder().encodeToString(it.toByteArray())
    }

    /**
     * True only when auth/me fails with a LiveFailure whose status is 401. Success, any other
     * status or any other exception type all give false.
     */
    private fun refused(token: String) = (runCatching { runBlocking { LiveApi.request("auth/me", token) } }.exceptionOrNull() as? LiveFailure)?.status == 401

    @Test
    fun myTabShowsAvatarNameAndStateAndOpensItsPages() {
        val token = signUp("alice")
        server.accounts.getValue("alice").avatar = png()
        // Activating and sending a heartbeat first is what the status line then reports as online
        // and connected.
        runBlocking { ClientState.activate(token); ClientState.heartbeat(token) }
        val opened = mutableListOf<String>()
        val ui = host { ProfileScreen(repository, { opened += "edit" }, { opened += "settings" }, { opened += "support" }) }
        ui.waitUntil { ui.hasText("alice 昵称") && ui.hasText("我的状态：在线\n连接至服务器：是") }
        ui.waitUntil { ui.onAllNodes(hasContentDescription("头像")).fetchSemanticsNodes().isNotEmpty() }
        // Each entry opens its page through its own callback, so the list records the taps in
        // order.
        listOf("个人资料", "设置", "联系支持").forEach { ui.click(it) }
        assertEquals(listOf("edit", "settings", "support"), opened)
    }

    @Test
    fun settingsChangeTheLookForGoodClearHistoryAndLogOut() {
        signUp("carl")
        val token = signUp("bella")
        // Puts conversation c1, holding one message, straight into the server, so clearing history
        // can be checked by that list becoming empty.
        val chat = Conversation("c1", listOf("bella", "carl"), Instant.now().toString()).apply { messages += JSONObject().put("id", "m1").put("content", "你好") }
        server.conversationRoutes.conversations["c1"] = chat
        var background = Color.Unspecified
        var loggedOut = false
        // The screen collects themeMode itself and writes the theme's background into background
        // on each composition, so the test can tell light from dark by luminance.
        val screen: @Composable () -> Unit = {
            val mode by repository.themeMode.collectAsStateWithLifecycle("system")
            M3EAppTheme(mode) {
                background = MaterialTheme.colorScheme.background
                SettingsScreen(repository, onLogout = { loggedOut = true }) {}
            }
        }
        val ui = host(screen)
        // With the starting mode "system", the background is light, with luminance above 0.5.
        assertTrue(background.luminance() > 0.5f)
        ui.loaded()
        ui.click("深色模式"); ui.click("森林"); ui.click("我的消息靠右")
        ui.waitUntil { background.luminance() < 0.5f && runBlocking { repository.themeMode.first() } == "dark" }
        val forest = background
        // A restart reads the same choices back.
        background = Color.Unspecified
        // Background is reset first, so only this second host can set it. It must reach the forest
        // colour from the stored choices alone.
        host(screen).run { waitUntil { background == forest } }
        assertEquals("森林", currentThemeStyle(app))
        assertEquals(Arrangement.End, outgoingChatArrangement(app))

        ui.click("清空全部聊天记录"); ui.click("清空")
        ui.waitUntil { ui.hasText("全部聊天记录已清空") }
        assertTrue(chat.messages.isEmpty())

        ui.click("退出登录")
        ui.waitUntil { loggedOut }
        // Logging out leaves an empty token in preferences, and the server no longer accepts the
        // old one.
        assertEquals("", runBlocking { repository.token.first() })
        assertTrue(refused(token))
    }

    @Test
    fun emailVerifiesOnlyWithTheMailedCodeAndTheGateHoldsOverdueAccounts() {
        val token = signUp("dina")
        server.accounts.getValue("dina").email = "dina@mail.example"
        // Marks the mail as unverified with a time one second in the past, so the gate treats the
        // account as overdue and accountIsReadOnly is expected to be true.
        server.profileRoutes.mail["dina"] = ProfileRoutes.Mail(false, System.currentTimeMillis() - 1_000)
        val ui = host { AccountVerificationGate(token) }
        ui.waitUntil { ui.hasText("请认证邮箱") }
        assertTrue(accountIsReadOnly(token))
        ui.click("认证邮箱")
        ui.waitUntil { ui.hasText("发送验证码") }
        ui.click("发送验证码")
        ui.waitUntil { server.profileRoutes.mailbox["dina"] != null }
        val code = server.profileRoutes.mailbox.getValue("dina")
        // Types a code that must differ from the mailed one: 111111 if the mailed code is 000000,
        // otherwise 000000.
        ui.onNode(hasSetTextAction()).performTextReplacement(if (code == "000000") "111111" else "000000")
        ui.click("验证")
        ui.waitUntil { ui.hasText("验证码错误或已过期") }
        // The real code, read from the server's mailbox, must then clear the gate and lift
        // read-only.
        ui.onNode(hasSetTextAction()).performTextReplacement(code)
        ui.click("验证")
        ui.waitUntil { !ui.hasText("请认证邮箱") }
        assertFalse(accountIsReadOnly(token))
    }

    @Test
    fun pendingSecondFactorBlocksUntilVerifiedAndRefusingSignsOut() {
        val token = signUp("emil")
        server.accounts.getValue("emil").email = "emil@mail.example"
        server.profileRoutes.raiseSecondFactor("emil")
        val ui = host { EmailSecondFactorGate(token) }
        ui.waitUntil { ui.hasText("邮件二次验证") }
        ui.click("现在验证"); ui.click("发送验证码")
        ui.waitUntil { server.profileRoutes.mailbox["emil"] != null }
        ui.onNode(hasSetTextAction()).performTextReplacement(server.profileRoutes.mailbox.getValue("emil"))
        ui.click("确认验证")
        ui.waitUntil { !ui.hasText("邮件二次验证") }

        // The next poll, 30 s on, shows a new request.
        server.profileRoutes.raiseSecondFactor("emil")
        // Advancing the driver's clock makes the next poll happen without real waiting.
        ui.clock.advanceTimeBy(30_000)
        ui.waitUntil { ui.hasText("拒绝验证") }
        ui.click("拒绝验证")
        // Refusing empties the stored token, and refused() confirms the server now rejects it.
        ui.waitUntil { runBlocking { repository.token.first() } == "" }
        assertTrue(refused(token))
    }

    @Test
    fun deviceLimitEndsExtraSessionsAndAnotherDeviceSignsOut() {
        // The model is changed between sign-ins, so this device's session is named Pixel 7 and the
        // two later logins Pixel 8, as the device list then shows.
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 7")
        signUp("finn")
        ShadowBuild.setModel("Pixel 8")
        // Two extra logins on the same account make three sessions online, which is what loaded(3)
        // waits for.
        val others = List(2) { runBlocking { ApiClient.login("finn", "secret1").token!! } }
        val ui = host { SettingsScreen(repository, {}) {} }
        ui.loaded(3)
        ui.waitUntil { ui.hasText("本机 Google Pixel 7") && ui.onAllNodesWithText("Google Pixel 8").fetchSemanticsNodes().size == 2 }
        // Setting the limit to 2 ends one session, and tapping 下线 ends another. Only this device
        // is left, and both extra tokens must be refused.
        ui.click("最多 2 台")
        ui.waitUntil { ui.hasText("已同步到服务器") && ui.hasText("登录设备（2 台在线）") }
        ui.click("下线")
        ui.waitUntil { ui.hasText("设备已下线") && ui.hasText("登录设备（1 台在线）") }
        assertTrue(others.all(::refused))
    }

    @Test
    fun inactivityDeletionIsKeptOnTheServer() {
        signUp("jana")
        val ui = host { SettingsScreen(repository, {}) {} }
        // Finds the switch by its sibling's label, and the test waits until it is enabled before
        // tapping.
        val toggle = isToggleable() and hasAnySibling(hasText("长期不活跃自动删除账号"))
        ui.loaded()
        ui.waitUntil { runCatching { ui.onNode(toggle).assertIsEnabled() }.isSuccess }
        ui.onNode(toggle).performScrollTo().performClick()
        ui.waitUntil { ui.hasText("长期不活跃时将自动删除账号") }
        assertTrue("jana" in server.profileRoutes.inactivityDeletion)
        // A fresh screen must show the switch as on, which it can only learn from the server.
        val again = host { SettingsScreen(repository, {}) {} }
        again.waitUntil { runCatching { again.onNode(toggle).assertIsOn() }.isSuccess }
    }

    @Test
    fun mutedAuthorsListAndUnmute() {
        signUp("hugo")
        signUp("gina")
        // The muted author is put straight into the server's account, so the list must load it
        // from there.
        server.accounts.getValue("gina").mutedAuthors += "hugo"
        val ui = host { SettingsScreen(repository, {}) {} }
        ui.loaded()
        ui.click("管理已屏蔽作者")
        ui.waitUntil { ui.hasText("hugo 昵称") }
        ui.click("取消屏蔽")
        ui.waitUntil { ui.hasText("暂无屏蔽的作者") }
        assertTrue(server.accounts.getValue("gina").mutedAuthors.isEmpty())
    }

    @Test
    fun profileEditSavesNicknameAvatarAndTagsWhileTheBioStaysHere() {
        signUp("ivy")
        var closed = false
        val ui = host { ProfileEditScreen(repository) { closed = true } }
        ui.waitUntil { ui.hasText("ivy 昵称") }
        val picture = File(app.cacheDir, "avatar.png").apply { writeBytes(Base64.getDecoder().decode(png())) }
        ui.click("编辑")
        // The editor runs in ScreenHostActivity.current. Tapping 编辑 launched a picker, which is
        // answered with the PNG file's Uri.
        val activity = shadowOf(ScreenHostActivity.current)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        ui.waitUntil { ui.hasText("头像已更新") }
        assertTrue(server.accounts.getValue("ivy").avatar.isNotEmpty())

        // One line of tags splits on spaces, commas and #; seven are refused, six are kept.
        ui.click("爱好／兴趣标签")
        val inDialog = hasAnyAncestor(isDialog())
        // This line splits into seven tags, 山 海 风 云 雨 雪 星, one over the limit, so the save is
        // refused with the rule message.
        ui.onNode(hasSetTextAction() and inDialog).performTextInput("#山 海,风，云#雨 雪 星")
        ui.onNode(hasText("保存") and inDialog).performClick()
        ui.waitUntil { ui.hasText("最多 6 个标签，每个 1–16 字，不含 #") }
        // Dropping 星 leaves six tags, shown joined by # and stored on the server in the same
        // order.
        ui.onNode(hasSetTextAction() and inDialog).performTextReplacement("#山 海,风，云#雨 雪")
        ui.onNode(hasText("保存") and inDialog).performClick()
        ui.waitUntil { ui.hasText("#山#海#风#云#雨#雪") }
        assertEquals("[\"山\",\"海\",\"风\",\"云\",\"雨\",\"雪\"]", server.accounts.getValue("ivy").profileCard.getJSONArray("tags").toString())

        // Fields are found by the text they currently show: the nickname field shows "ivy 昵称", and
        // the bio field its label.
        ui.onNode(hasText("ivy 昵称") and hasSetTextAction()).performTextReplacement("常春藤")
        ui.onNode(hasText("个人简介") and hasSetTextAction()).performTextInput("爱爬山")
        ui.click("保存")
        ui.waitUntil { closed }
        assertEquals("常春藤", server.accounts.getValue("ivy").nickname)
        assertEquals("爱爬山", runBlocking { repository.profileBio.first() })
        // The bio is saved only to local preferences, so the server's profile card still has an
        // empty bio.
        assertEquals("", server.accounts.getValue("ivy").profileCard.optString("bio"))
    }
}
