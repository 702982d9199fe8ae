/*
 * Runs a page where two phones that both have it open find each other over Bluetooth LE and can
 * send a friend request. Starting asks the server for a short-lived hex discovery token,
 * advertises its first 12 bytes under a fixed service UUID, and scans for the same UUID. Each
 * beacon heard is sent to a resolve endpoint that returns the matching profile. A generation
 * counter, bumped by every start and stop, lets network replies from an earlier run be dropped.
 * Stopping halts radio work and tells the server to withdraw the last token.
 */
package com.synonix.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelUuid
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.rounded.BluetoothSearching
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synonix.app.data.ClientState
import com.synonix.app.ui.liveApiRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

class NearbyFriendsActivity : ComponentActivity() {
    /**
     * One UUID is used as the advertised service, the scan filter and the service-data key, so
     * only peers running this page match.
     */
    private val serviceId = ParcelUuid(UUID.fromString("15dd1cf9-d2ce-4e64-bd08-0776a4a81026"))
    /**
     * SupervisorJob keeps one failed child from cancelling the others. The main dispatcher lets
     * every launched block write Compose state directly.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal var running by mutableStateOf(false)
        private set
    internal var busy by mutableStateOf(false)
    internal var status by mutableStateOf("尚未搜索附近好友")
    internal var error by mutableStateOf("")
    /**
     * Filled asynchronously in onCreate. A blank value means no login, and start refuses to run.
     */
    var token = ""
    /**
     * The token currently on air. stop reads it to tell the server which token to disable.
     */
    private var beaconToken = ""
    val peers = mutableStateListOf<NearbyFriend>()
    /**
     * Maps a 24-character hex beacon to the time in milliseconds it was last sent for resolving.
     * It throttles repeat lookups.
     */
    private val resolved = mutableMapOf<String, Long>()
    /**
     * Captured by each run and each resolve request. A mismatch after a suspension means stop or
     * start ran since, and the result is discarded.
     */
    var generation = 0
    /**
     * The token-renewal loop of the current run. stop cancels it.
     */
    private var renew: Job? = null
    /**
     * The peer whose add-friend dialog is open. Null means no dialog.
     */
    internal var pendingAdd by mutableStateOf<NearbyFriend?>(null)

    private fun getAdapter(): BluetoothAdapter? = getSystemService(BluetoothManager::class.java)?.adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If start is pressed before this finishes, start fails with the login error.
        jobs.launch { token = runCatching { VoiceCalls.token(this@NearbyFriendsActivity) }.getOrDefault("") }
        setContent {
            // Back leaves through stop first, so advertising ends before the activity closes.
            M3EAppTheme("system") { BackHandler { stop(); finish() }
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                    Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = { stop(); finish() }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
                            Text("附近好友", style = MaterialTheme.typography.titleLarge)
                        }
                        Text("通过蓝牙搜索。双方需打开此页面；识别账号和发送好友申请需要网络。退出页面后停止广播。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(12.dp))
                        // Checks the adapter's actual state rather than the result code, since
                        // only an enabled adapter lets start proceed.
                        val enable = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { if (getAdapter()?.isEnabled == true) start() else { error = "需要开启蓝牙才能搜索" } }
                        // One denied permission is enough to abort. Otherwise the flow continues
                        // to either start or the system enable prompt.
                        val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { list -> if (list.any { !it.value }) error = "未允许附近设备权限，无法通过蓝牙搜索" else if (getAdapter()?.isEnabled == true) start() else enable.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
                        Button(onClick = { if (running) stop() else requestStart(permission, enable) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Icon(Icons.Rounded.BluetoothSearching, null); Spacer(Modifier.width(8.dp)); Text(if (running) "停止搜索并隐藏我" else if (busy) "正在启动…" else "搜索并允许附近设备发现我") }
                        Text(status, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 12.dp))
                        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                        if (running && peers.isEmpty()) Text("暂无附近好友，请让对方也开启附近好友搜索。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Rows are keyed by account, so a re-resolved peer replaces its row
                        // instead of duplicating it. Taps are ignored while busy.
                        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(peers, key = { it.account }) { peer -> NearbyFriendItem(peer, busy) { if (!busy) pendingAdd = peer } } }
                    }
                }
                // The send runs in the activity scope, and both buttons are disabled while it is
                // in flight.
                pendingAdd?.let { peer -> AlertDialog(onDismissRequest = { if (!busy) pendingAdd = null }, title = { Text("添加 ${peer.nickname}？") }, text = { Text("对方同意后即成为好友") }, confirmButton = { TextButton(onClick = { jobs.launch { addPendingFriend(peer) } }, enabled = !busy) { Text("发送好友申请") } }, dismissButton = { TextButton(onClick = { pendingAdd = null }, enabled = !busy) { Text("取消") } }) }
            } }
    }

    /**
     * On API 31 and above, the three Bluetooth runtime permissions are needed; older versions need
     * fine location. Only the missing ones are requested, and each path ends in start or a
     * launcher that leads back to it.
     */
    private fun requestStart(permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, enable: ManagedActivityResultLauncher<Intent, ActivityResult>) {
        val list = if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val missing = list.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) permission.launch(missing.toTypedArray()) else if (getAdapter()?.isEnabled == true) start() else enable.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    private fun start() {
        // Refuses to run while already running or starting. Clearing peers and the throttle map
        // gives each run a fresh list. The incremented generation marks this run as current.
        if (running || busy) return; busy = true; error = ""; peers.clear(); resolved.clear(); val run = ++generation
        jobs.launch {
            runCatching {
                if (token.isBlank()) error("请先登录")
                val adapter = getAdapter() ?: error("设备不支持蓝牙")
                if (!adapter.isEnabled) error("蓝牙尚未开启")
                val advertiser = adapter.bluetoothLeAdvertiser ?: error("设备不支持蓝牙广播")
                val scanner = adapter.bluetoothLeScanner ?: error("蓝牙搜索不可用")
                val payload = JSONObject().put("enabled", true).put("newSession", true)
                val response = liveApiRequest("nearby/discovery", token, payload)
                // A stop or restart happened while waiting for the server; this run is stale.
                if (run != generation) return@launch; beaconToken = response.getString("token")
                // The beacon carries the first 12 bytes of the hex token as service data.
                val bytes = ByteArray(12) { index -> beaconToken.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
                // Set before the scan starts, because onScanResult drops every result while
                // running is false.
                running = true
                advertiser.startAdvertising(AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM).setConnectable(false).build(), AdvertiseData.Builder().addServiceUuid(serviceId).build(), AdvertiseData.Builder().addServiceData(serviceId, bytes).build(), advertiseCallback)
                scanner.startScan(listOf(ScanFilter.Builder().setServiceUuid(serviceId).build()), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scannerCallback)
                status = "正在通过蓝牙搜索附近好友"
                // Every 180,000 ms this fetches a fresh token and restarts advertising with its
                // bytes, leaving the scan untouched. CancellationException is rethrown so the
                // cancel in stop ends the loop instead of showing an error.
                renew = jobs.launch { while (running) { delay(180_000); if (running && run == generation) runCatching { val nextPayload = JSONObject().put("enabled", true).put("newSession", true); val next = liveApiRequest("nearby/discovery", token, nextPayload); beaconToken = next.getString("token"); val next12 = ByteArray(12) { index -> beaconToken.substring(index * 2, index * 2 + 2).toInt(16).toByte() }; advertiser.stopAdvertising(advertiseCallback); advertiser.startAdvertising(AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM).setConnectable(false).build(), AdvertiseData.Builder().addServiceUuid(serviceId).build(), AdvertiseData.Builder().addServiceData(serviceId, next12).build(), advertiseCallback) }.onFailure { if (it is CancellationException) throw it; error = it.message ?: "发现令牌续期失败" } } }
            }.onFailure { stop(); error = it.message ?: "无法启动附近搜索" }
            // Reached after both success and failure, re-enabling the button.
            busy = false
        }
    }

    /**
     * The withdrawal request runs in its own IO scope rather than jobs, so it still goes out when
     * onDestroy cancels jobs right after. Radio calls are wrapped because the adapter may already
     * be off.
     */
    internal fun stop() { val previous = beaconToken; beaconToken = ""; generation += 1; renew?.cancel(); renew = null; runCatching { getAdapter()?.bluetoothLeScanner?.stopScan(scannerCallback) }; runCatching { getAdapter()?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) }; running = false; busy = false; status = "已停止搜索，附近设备无法再发现您"; peers.clear(); if (token.isNotBlank() && previous.isNotBlank()) CoroutineScope(Dispatchers.IO).launch { runCatching { val payload = JSONObject().put("enabled", false).put("token", previous); liveApiRequest("nearby/discovery", token, payload) } } }
    /**
     * Moves to the UI thread before touching state. The run is stopped so the page never shows
     * searching while nothing is broadcast.
     */
    private val advertiseCallback = object : AdvertiseCallback() { override fun onStartFailure(errorCode: Int) { runOnUiThread { stop(); error = "本机无法广播附近标识（$errorCode），请检查蓝牙" } } }
    /**
     * Only exactly 12 bytes of service data are accepted. They are turned into lowercase hex, two
     * digits per byte, so the byte -1 becomes "ff". The same hex is resolved again only after
     * 10,000 ms: seen at 0 s it resolves, at 4 s it is skipped, and at 12 s it resolves again. A
     * first sighting compares against 0 and always passes. The returned profile replaces any entry
     * with the same account, using the server's rssi when present and the scan's otherwise.
     */
    private val scannerCallback = object : ScanCallback() { override fun onScanResult(callbackType: Int, result: ScanResult) { val data = result.scanRecord?.getServiceData(serviceId) ?: return; if (data.size != 12) return; val hex = data.joinToString("") { "%02x".format(it) }; runOnUiThread { if (!running) return@runOnUiThread; val now = System.currentTimeMillis(); if (now - (resolved[hex] ?: 0L) < 10_000) return@runOnUiThread; resolved[hex] = now; val run = generation; jobs.launch { runCatching { val body = JSONObject().put("token", hex).put("rssi", result.rssi); val profile = liveApiRequest("nearby/discovery/resolve", token, body); if (run != generation) return@launch; val account = profile.getString("account"); peers.removeAll { it.account == account }; peers.add(NearbyFriend(account, profile.getString("nickname"), profile.optString("avatarUrl"), profile.optString("status"), profile.optString("mood"), profile.optInt("rssi", result.rssi), profile.getLong("expiresAt"))); status = "已找到 ${peers.size} 位附近好友" }.onFailure { error = it.message ?: "好友信息解析失败" } } } }; override fun onScanFailed(errorCode: Int) { runOnUiThread { stop(); error = "蓝牙搜索失败（$errorCode），请稍后重试" } } }
    /**
     * Sends the friend request through the contacts endpoint; the dialog closes once the server
     * has it, and stays open with the error otherwise.
     */
    internal suspend fun addPendingFriend(peer: NearbyFriend) {
        // Setting busy disables the dialog buttons and list taps until the call returns.
        busy = true; error = ""
        ClientState.addContact(token, peer.account, peer.nickname).onSuccess { pendingAdd = null; status = "已向 ${peer.nickname} 发送好友申请" }.onFailure { error = it.message ?: "发送好友申请失败" }
        busy = false
    }
    /**
     * Leaving the page, even into the background, stops broadcasting and scanning.
     */
    override fun onStop() { stop(); super.onStop() }
    /**
     * stop runs before the scope is cancelled, so renewal ends and the withdrawal is already
     * launched elsewhere.
     */
    override fun onDestroy() { stop(); jobs.cancel(); super.onDestroy() }
}
