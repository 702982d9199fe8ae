/*
 * Checks that the peer status reporter sends presence and device status for alice that follow her
 * sharing settings. reported stops the reporter, clears the last stored status and starts it
 * again, so every call returns a fresh report made under the settings as they stand. Settings
 * change through shared preferences between reports. bob, as alice's contact, must see her online
 * through his own client state.
 */
package com.synonix.app

import android.content.Context
import android.os.BatteryManager
import android.os.Looper
import com.synonix.app.data.ClientState
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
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

/** Runs the main looper until condition holds, while IO work goes on. */
fun eventually(condition: () -> Boolean) {
    // The 15-second limit bounds the loop; the main looper is idled every 20 ms so posted work can
    // finish alongside background IO.
    val end = System.currentTimeMillis() + 15_000
    while (!condition() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    // The condition is checked once more after the loop, so a timeout fails with an assertion
    // instead of returning quietly.
    assertTrue(condition())
}

/** Presence and device status reporting while alice is signed in; bob is her contact. */
@RunWith(RobolectricTestRunner::class)
class PeerStatusTest {
    private lateinit var server: ChatServer
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() {
        PeerStatusReporter.stop()
        server.close()
    }

    /** The device status alice's phone reports next. */
    private fun reported(): JSONObject {
        // Reads alice's account on the server, where the reporter's last report is stored.
        val alice = server.accounts.getValue("alice")
        PeerStatusReporter.stop()
        // The status is cleared so that the wait below only passes on a report made after the
        // restart.
        alice.deviceStatus = null
        PeerStatusReporter.start(app)
        eventually { alice.deviceStatus != null }
        return alice.deviceStatus!!
    }

    @Test
    fun presenceAndAllowedDeviceStatusReachTheServer() {
        val bob = signUp("bob")
        signUp("alice")
        // Makes the two accounts friends on the server, which is needed before bob can see alice
        // as a contact.
        server.accountRoutes.befriend(server, "alice", "bob")
        // The battery level is set to 76 so that the later report can be matched against this
        // number.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76)
        val shared = reported()
        assertTrue(shared.getBoolean("shareOnline") && shared.getBoolean("shareNetwork"))
        // The network reported in the test environment is shown as the mobile-network label.
        assertEquals("移动网络", shared.getString("network"))
        // Battery sharing is off until the share_peer_battery setting is turned on.
        assertFalse(shared.getBoolean("shareBattery"))
        ClientState.activate(bob)
        runBlocking { ClientState.refresh(bob) }
        assertEquals(true, ClientState.contacts.value.single { it.account == "alice" }.online)

        val settings = app.getSharedPreferences("synonix_category_settings", Context.MODE_PRIVATE)
        // commit writes the setting at once, so the next report already sees it.
        settings.edit().putBoolean("share_peer_battery", true).commit()
        val battery = reported()
        assertTrue(battery.getBoolean("shareBattery"))
        assertEquals(76, battery.getInt("batteryPercent"))
        settings.edit().putBoolean("show_online", false).commit()
        val hidden = reported()
        // Turning show_online off hides network and battery as well, even though battery sharing
        // is still on.
        assertFalse(hidden.getBoolean("shareOnline") || hidden.getBoolean("shareNetwork") || hidden.getBoolean("shareBattery"))
    }
}
