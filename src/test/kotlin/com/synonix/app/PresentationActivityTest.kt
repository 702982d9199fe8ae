/*
 * Tests the splash screen's start paths: no saved session, a valid session, a token the server
 * refuses, and no server at all. runSplash opens the splash, waits for the expected text, takes a
 * screenshot, and returns the class of the activity it opened before finishing. Tests that must
 * force a login also check StartupRoute.startDestination, after setting the route's token, to
 * confirm that login is the first screen.
 */
package com.synonix.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PresentationActivityTest {
    private lateinit var server: ChatServer

    @Before fun start() {
        server = ChatServer().use()
        // The active network is given the internet capability so that the splash sees a connection
        // and goes on to contact the server.
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @After fun stop() = server.close()

    /** Starts the splash and waits until it has opened the next activity; returns that activity's class name. */
    private fun runSplash(expectText: String, screenshot: String): String {
        val activity = Robolectric.buildActivity(PresentationActivity::class.java).setup().get()
        val ui = ComposeDriver(activity)
        ui.waitUntil { ui.hasText(expectText) }
        ui.onNodeWithText(expectText).assertIsDisplayed()
        ui.screenshot(File("target/screenshots/$screenshot.png"))
        // The splash finishes only after starting the next activity, so nextStartedActivity is
        // read after this wait.
        ui.waitUntil { activity.isFinishing }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun withoutSessionWelcomesAndOpensMainWithLoginForced() {
        assertEquals("com.synonix.app.MainActivity", runSplash("欢迎", "splash-welcome"))
        // With an empty token the start route has to be the login screen.
        StartupRoute.setToken("")
        assertEquals("login", StartupRoute.startDestination)
    }

    @Test
    fun validSessionGoesOnline() {
        signUp("dora")
        assertEquals("com.synonix.app.MainActivity", runSplash("您已上线", "splash-online"))
    }

    @Test
    fun refusedTokenClearsCredentialsAndForcesLogin() = runBlocking {
        val repository = PrefsRepository(RuntimeEnvironment.getApplication())
        // Saves a token that the server does not know, so the online login fails.
        repository.saveToken("refused-token", """{"account":"eve"}""")
        assertEquals("com.synonix.app.MainActivity", runSplash("在线登录失败", "splash-login-failed"))
        // The refused token must be cleared from storage.
        assertEquals("", repository.token.first())
        // Even if the refused token is handed back to the route, the start destination stays
        // login.
        StartupRoute.setToken("refused-token")
        assertEquals("login", StartupRoute.startDestination)
    }

    @Test
    fun noServerRetriesThenGoesOffline() {
        signUp("finn")
        // Closing the server after sign-up leaves a saved session that cannot connect, so the
        // splash first shows that it is retrying, then that it cannot connect, and finally
        // finishes.
        server.close()
        val activity = Robolectric.buildActivity(PresentationActivity::class.java).setup().get()
        val ui = ComposeDriver(activity)
        ui.waitUntil { ui.hasText("仍在尝试") }
        ui.waitUntil { ui.hasText("暂时无法连接") }
        ui.waitUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }
}
