/*
 * Drives the whole app under Robolectric against an in-process ChatServer, finding and tapping
 * screen elements by their visible text. Each test gets a new server in start, and RunningApp
 * tears down the activities, the call alerts and the server in stop. Accounts come from signUp,
 * and friendships are made directly on the server with accountRoutes.befriend. Nearly every step
 * waits with waitUntil, because the network work runs on other threads.
 */
package com.synonix.app

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.synonix.app.data.LiveApi
import com.synonix.app.data.MessageNotifications
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import java.awt.Color
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: ChatServer
    /**
     * Lazy, so it is built on first use, once the Robolectric application exists.
     */
    private val repository by lazy { PrefsRepository(RuntimeEnvironment.getApplication()) }

    private val app = RunningApp()

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = app.close(server, repository)

    private fun launch() = app.launch()

    /**
     * Scrolling is attempted inside runCatching because performScrollTo fails for a node outside a
     * scrollable container; the click then happens either way.
     */
    private fun ComposeDriver.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Matches the editable node that carries the label text. performTextInput inserts at the
     * cursor, so typing into a filled field appends.
     */
    private fun ComposeDriver.type(label: String, text: String) =
        onNode(hasSetTextAction() and androidx.compose.ui.test.hasText(label)).apply { runCatching { performScrollTo() } }.performTextInput(text)

    /** Signs in from the login page and waits for the chat list. */
    private fun ComposeDriver.signIn(account: String) {
        waitUntil { hasText("登录，和朋友开始聊天") }
        type("账号", account)
        type("密码", "secret1")
        click("登录")
        // Waiting for the chat list's title confirms that the sign-in finished.
        waitUntil { hasText("在线聊天") }
    }

    /** Taps the screen's back arrow or button until the page below shows (a tap during the transition is ignored). */
    private fun ComposeDriver.back(shown: () -> Boolean) = waitUntil {
        // onLast picks the last matching node, either a content description or a text. waitUntil
        // repeats the tap until shown() holds, so a tap lost during the transition is retried.
        onAllNodes(hasContentDescription("返回") or androidx.compose.ui.test.hasText("返回")).onLast().apply { runCatching { performScrollTo() } }.performClick()
        waitForIdle()
        shown()
    }

    @Test
    fun registersFromTheStartAndLandsOnTheChatList() {
        val ui = launch()
        ui.waitUntil { ui.hasText("登录，和朋友开始聊天") }
        ui.click("注册新账号")
        ui.waitUntil { ui.hasText("创建 SynoNix 账号") }
        ui.type("账号", "nora")
        ui.type("邮箱", "nora@")
        ui.type("密码", "secret12")
        ui.type("确认密码", "secret12")
        ui.click("注册并开始聊天")
        ui.waitUntil { ui.hasText("请填写有效邮箱") }
        ui.type("邮箱", "example.org")
        ui.click("注册并开始聊天")
        ui.waitUntil { ui.hasText("在线聊天") }
        // The account name must be persisted in preferences after registration.
        assertEquals("nora", runBlocking { repository.account.first() })
    }

    @Test
    fun logsInWithTheChosenModeAfterTheServerRefusesAWrongPassword() {
        signUp("olga")
        // Clearing the saved credentials after signUp makes launch open the login page rather than
        // the chat list.
        runBlocking { repository.clearCredentials() }
        val ui = launch()
        ui.waitUntil { ui.hasText("登录，和朋友开始聊天") }
        ui.type("账号", "olga")
        ui.type("密码", "wrong-one")
        ui.click("登录")
        ui.waitUntil { ui.hasText("账号或密码错误") }
        ui.click("永久")
        // Replaces the field rather than typing into it, because typing would append to the wrong
        // password.
        ui.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("密码")).performTextReplacement("secret1")
        ui.click("登录")
        ui.waitUntil { ui.hasText("在线聊天") }
        // The login mode chosen before the retry is stored as "permanent".
        assertEquals("permanent", runBlocking { repository.loginMode.first() })
    }

    @Test
    fun darkModeAfterSignInKeepsSettingsOpenAndSignOutLeadsToLogin() {
        signUp("vera")
        runBlocking { repository.clearCredentials() }
        val ui = launch()
        ui.signIn("vera")
        ui.click("我的")
        ui.click("设置")
        // The page grows above its choices while the e-mail notice and the devices load: tap once they have.
        val loaded = { ui.hasText("去验证") && ui.hasText("登录设备（2 台在线）") }
        ui.waitUntil(condition = loaded)
        ui.click("深色模式")
        // Reads the pixel at (200, 400) of a screenshot; a red channel under 80 there counts as
        // the dark background having taken effect.
        ui.waitUntil { ImageIO.read(ByteArrayInputStream(ui.host.screenshotPng())).getRGB(200, 400).let { Color(it).red < 80 } }
        assertTrue(ui.hasText("外观模式"))
        ui.back { ui.hasText("个人资料") }
        ui.click("设置")
        ui.waitUntil(condition = loaded)
        ui.click("退出登录")
        // Signing out must return to the login page, where signIn can start again.
        ui.signIn("vera")
    }

    @Test
    fun theChatListShowsConversationsAndNewMessagesAndOpensAChat() {
        AndroidKeyStoreStandIn.install()
        val bob = signUp("bob")
        val cara = signUp("cara")
        signUp("alice")
        server.accountRoutes.befriend(server, "alice", "bob")
        server.accountRoutes.befriend(server, "alice", "cara")
        runBlocking {
            // bob creates a group containing alice, and cara creates an encrypted private chat
            // with alice.
            LiveApi.request("conversations", bob, JSONObject().put("type", "group").put("name", "周末爬山").put("accounts", JSONArray(listOf("alice"))))
            LiveApi.request("conversations", cara, JSONObject().put("type", "private").put("account", "alice").put("encrypted", true))
        }
        val send = { text: String -> runBlocking {
            // Each call asks the server for bob's private conversation with alice and posts the
            // text into it.
            val id = LiveApi.request("conversations", bob, JSONObject().put("account", "alice")).getJSONObject("conversation").getString("id")
            LiveApi.request("messages", bob, JSONObject().put("conversationId", id).put("content", text))
        } }
        send("早上好")
        val ui = launch()
        // After one message the list shows it as unread with the count 1; the second message moves
        // the preview and the count to 2.
        ui.waitUntil { ui.hasText("bob 昵称") && ui.hasText("未读 · 早上好") && ui.hasText("1") }
        send("在吗")
        ui.waitUntil { ui.hasText("未读 · 在吗") && ui.hasText("2") }
        ui.click("周末爬山")
        ui.waitUntil { ui.hasText("输入群聊消息") }
        ui.back { ui.hasText("在线聊天") }
        ui.waitUntil { ui.hasText("cara 昵称") }
        ui.click("cara 昵称")
        // Opening the encrypted chat first asks for a 6-digit passcode, which is only kept on the
        // device.
        ui.waitUntil { ui.hasText("为此会话设置6位数字密码，仅保存在本机") }
        ui.back { ui.hasText("在线聊天") }
        ui.waitUntil { ui.hasText("bob 昵称") }
        ui.click("bob 昵称")
        // The chat shows the message, and the list title is gone, so the chat page has replaced
        // the list.
        ui.waitUntil { ui.hasText("早上好") && !ui.hasText("在线聊天") }
    }

    @Test
    fun theLocalChatStoresWhatIsSent() {
        // Hosts ChatDetailScreen on its own in ScreenHostActivity, without the splash or a login.
        val ui = com.synonix.app.ui.ScreenHostActivity.host { com.synonix.app.ui.ChatDetailScreen(repository, "", "离线聊天") {} }
        ui.type("输入消息", "便签一")
        ui.click("发送")
        // Seeing the placeholder again shows that the input was cleared after sending.
        ui.waitUntil { ui.hasText("便签一") && ui.hasText("输入消息") }
        assertEquals(listOf("便签一"), runBlocking { repository.messages.first().map { it.text } })
    }

    @Test
    fun theLocalChatListTakesTapsOnItsButton() {
        val ui = com.synonix.app.ui.ScreenHostActivity.host { com.synonix.app.ui.ChatsScreen(repository) { _, _ -> } }
        ui.onNodeWithContentDescription("新建会话").performClick()
        ui.waitUntil { ui.hasText("确定") && ui.hasText("取消") }
    }

    @Test
    fun anEndedSessionLeadsBackToLogin() {
        signUp("pia")
        val ui = launch()
        ui.waitUntil { ui.hasText("在线聊天") }
        // Dropping every token on the server makes the app's next request fail, which must bring
        // up the ended-session dialog.
        server.tokens.clear()
        ui.waitUntil { ui.hasText("会话已失效") }
        ui.click("重新登录")
        ui.waitUntil { ui.hasText("登录，和朋友开始聊天") }
        // Logging in again from the dialog clears the saved token to an empty string.
        assertEquals("", runBlocking { repository.token.first() })
    }

    @Test
    fun everyTabAndRouteOpensFromTheRunningApp() {
        signUp("rita")
        signUp("quinn")
        server.accountRoutes.befriend(server, "quinn", "rita")
        val ui = launch()
        ui.waitUntil { ui.hasText("在线聊天") }
        // The chat list's own entries, by the literals the code writes.
        ui.click("\u7fa4\u804a")
        ui.waitUntil { ui.hasText("暂无群聊") }
        ui.back { ui.hasText("创建聊天") }
        ui.onNodeWithContentDescription("\u6253\u5f00\u4e34\u65f6\u804a\u5929").performClick()
        ui.waitUntil { ui.hasText("暂无临时聊天") }
        // Uses the back control by content description, then waits until the empty-list text
        // disappears.
        ui.onNodeWithContentDescription("\u8fd4\u56de").performClick()
        ui.waitUntil { !ui.hasText("暂无临时聊天") }
        ui.click("联系人")
        ui.waitUntil { ui.hasText("rita 昵称") }
        ui.click("rita 昵称")
        ui.click("管理联系人")
        ui.waitUntil { ui.hasText("编辑") }
        ui.back { ui.hasText("附近好友") }
        ui.click("实验室")
        ui.waitUntil { ui.hasText("近距离通讯（实验）") }
        ui.click("我的")
        ui.click("个人资料")
        ui.waitUntil { ui.hasText("编辑个人资料") }
        ui.back { ui.hasText("设置") }
        ui.click("设置")
        ui.click("存储管理")
        ui.waitUntil { ui.hasText("本地文件") }
        // Two backs are needed: the first goes from storage to settings, the second from settings
        // to the profile tab.
        ui.back { ui.hasText("退出登录") }
        ui.back { ui.hasText("设置") }
        ui.click("联系支持")
        ui.waitUntil { ui.hasText("支持邮箱") }
    }
}

/** The program from its start (the splash, then the MainActivity it opens), closed again after the test. */
class RunningApp {
    /** MainActivity installs the crash handler for the whole JVM; it is put back on close. */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Keeps each MainActivity controller so that close can pause, stop and destroy it.
     */
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): ComposeDriver {
        // The splash activity finishes by itself. The intent it started is then used to build
        // MainActivity, as the running app would open it.
        val splash = Robolectric.buildActivity(PresentationActivity::class.java).setup().get()
        val splashUi = ComposeDriver(splash)
        splashUi.waitUntil { splash.isFinishing }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().also { screens += it }
        return ComposeDriver(main.get())
    }

    /**
     * Closes the app first. Its notification poll keeps a lock until its request ends and resumes on the
     * main looper, so the looper runs until a poll of our own gets the lock and later tests can poll.
     */
    fun close(server: ChatServer, repository: PrefsRepository) {
        screens.forEach { it.pause().stop().destroy() }
        // MainActivity starts the call alerts for the whole process; each test is a new start of the app.
        VoiceCallAlerts.stop()
        server.close()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        // With no app launched, nothing holds the poll lock, so the extra poll is skipped.
        if (screens.isEmpty()) return
        // A poll with an empty token and account; here it only has to get the lock.
        val free = GlobalScope.async(Dispatchers.IO) { MessageNotifications.poll(RuntimeEnvironment.getApplication(), repository, "", "") }
        // Idles the main looper every 20 ms for up to 3000 rounds, about 60 s, so that the app's
        // pending poll can resume and release the lock.
        repeat(3000) { if (!free.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
    }
}
