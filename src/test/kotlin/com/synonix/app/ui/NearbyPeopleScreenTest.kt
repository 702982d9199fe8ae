/*
 * Checks that the nearby-people screen turns a service found through network service discovery
 * into a listed person, and that adding that person files a contact request on the in-process
 * server. The test drives the NsdManager shadow by hand. It waits for the screen to register a
 * discovery listener, feeds that listener a found service, waits for the resolve request and
 * answers it with attributes naming the account, nickname and server. Hank is the account signed
 * up last, and the final check expects the request to come from hank.
 */
package com.synonix.app.ui

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.synonix.app.ComposeDriver
import com.synonix.app.M3EAppTheme
import com.synonix.app.data.NearbyPeople
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearbyPeopleScreenTest {
    private lateinit var server: ChatServer

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    @Test
    fun serviceFoundByNsdShowsAsPersonAndAddSendsTheContactRequest() {
        signUp("gina")
        signUp("hank")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { M3EAppTheme("system") { NearbyPeopleScreen(PrefsRepository(activity)) {} } }
        val ui = ComposeDriver(activity)
        ui.waitUntil { ui.hasText("开始扫描并对附近可见") }
        ui.onNodeWithText("开始扫描并对附近可见").performClick()
        // Scanning starts only after this confirmation, so the discovery listener is awaited only
        // after it.
        ui.onNodeWithText("确认").performClick()
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        ui.waitUntil { nsd.getDiscoveryListeners(NearbyPeople.TYPE).orEmpty().isNotEmpty() }

        // The other phone's service, as the network finds and resolves it.
        val found = NsdServiceInfo().apply { serviceName = "SynoNix-gina"; serviceType = NearbyPeople.TYPE }
        nsd.getDiscoveryListeners(NearbyPeople.TYPE).orEmpty().single().onServiceFound(found)
        ui.waitUntil { nsd.getResolveListeners(found).orEmpty().isNotEmpty() }
        val resolved = NsdServiceInfo().apply {
            serviceName = found.serviceName; serviceType = found.serviceType
            // The attributes carry a version, the account, a nickname and NearbyPeople.serverId(),
            // the same value the app computes for itself.
            setAttribute("v", "1"); setAttribute("account", "gina"); setAttribute("nick", "吉娜"); setAttribute("server", NearbyPeople.serverId())
        }
        nsd.getResolveListeners(found).orEmpty().single().onServiceResolved(resolved)
        ui.waitUntil { ui.hasText("吉娜") }

        ui.onNodeWithText("添加").performClick()
        ui.onNodeWithText("确认添加").performClick()
        ui.waitUntil { !ui.hasText("确认添加") }
        // The contact request is checked directly in the server's store, as a request from hank to
        // gina.
        assertTrue(server.contactRoutes.requests.values.any { it["from"] == "hank" && it["to"] == "gina" })
    }
}
