/*
 * Tests the Bluetooth nearby-friends page against a local server, with jane's session behind the
 * page and ivan as the other phone. With the adapter off, pressing start must ask the system to
 * enable Bluetooth, and advertising may start only after that request returns OK. The test then
 * fetches ivan's discovery token from the server and feeds it to the page's scanner as a fake
 * beacon built by beacon. The page must resolve that beacon to ivan and send a friend request.
 * Leaving the page must withdraw jane's beacon on the server and stop advertising.
 */
package com.synonix.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.synonix.app.data.LiveApi
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class NearbyFriendsActivityTest {
    private lateinit var server: ChatServer

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    /** A beacon as the other phone sends it: the service UUID with the token's first 12 bytes as service data. */
    private fun beacon(adapter: BluetoothAdapter, token: String): ScanResult {
        val uuid = UUID.fromString("15dd1cf9-d2ce-4e64-bd08-0776a4a81026")
        // The advertising record is a length byte of 29 followed by type 0x21 (128-bit service
        // data), 16 UUID bytes and 12 token bytes. That makes 30 bytes, and the 31st stays zero.
        val data = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN).put(29).put(0x21)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
        // Each pair of hex characters becomes one byte, so the token must hold at least 24 hex
        // characters; a shorter token makes substring throw.
        repeat(12) { data.put(token.substring(it * 2, it * 2 + 2).toInt(16).toByte()) }
        // The device address, signal strength -58 and timestamp 0 are fixed values that the page
        // reads from the scan result.
        return ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(data.array()), -58, 0)
    }

    @Test
    fun advertisesItsTokenShowsTheResolvedBeaconAndSendsTheFriendRequest() {
        val ivan = signUp("ivan")
        signUp("jane")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // The adapter starts disabled so the start button takes the branch that requests
        // ACTION_REQUEST_ENABLE.
        shadowOf(adapter).setEnabled(false)
        val controller = Robolectric.buildActivity(NearbyFriendsActivity::class.java).setup()
        val activity = controller.get()
        val ui = ComposeDriver(activity)
        // The start button is pressed only after the activity holds a non-blank token.
        ui.waitUntil { activity.token.isNotBlank() }

        // Bluetooth off: the page asks to turn it on, and starts once it is on.
        ui.onNodeWithText("搜索并允许附近设备发现我").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(adapter).setEnabled(true)
        // The adapter is enabled before the OK result is delivered, the same order as when the
        // user accepts the system dialog.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        ui.waitUntil { ui.hasText("正在通过蓝牙搜索附近好友") }
        // single fails if any beacon other than jane's is registered, so advertising registered
        // exactly one account.
        assertEquals("jane", server.nearbyRoutes.beacons.values.single().account)
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)

        val token = runBlocking { LiveApi.request("nearby/discovery", ivan, JSONObject().put("enabled", true).put("newSession", true)) }.getString("token")
        // Only one scan callback may be registered; callback type 1 is the all-matches type.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, beacon(adapter, token))
        ui.waitUntil { ui.hasText("ivan 昵称") }
        ui.onNodeWithText("发送申请").performClick()
        ui.onNodeWithText("发送好友申请").performClick()
        ui.waitUntil { ui.hasText("已向 ivan 昵称 发送好友申请") }
        // The request goes from jane to ivan, which confirms that the scanned token was resolved
        // to ivan's account.
        assertTrue(server.contactRoutes.requests.values.any { it["from"] == "jane" && it["to"] == "ivan" })

        // Leaving the page hides this phone: its token stops resolving.
        controller.pause().stop()
        ui.waitUntil { server.nearbyRoutes.beacons.values.none { it.account == "jane" } }
        // A count of 0 shows that stopping the activity also withdrew the Bluetooth advertisement.
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
    }
}
