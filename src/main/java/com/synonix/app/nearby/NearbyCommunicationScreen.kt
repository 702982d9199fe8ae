/*
 * Drives an IntercomEngine through three stages chosen from its state: with no code it offers to
 * create or join a channel, with a code but not ready it shows the code to confirm, and once ready
 * it shows push-to-talk and the offline chat. When ready turns true, a NearbyTransfer is built
 * from engine.localPeer(), started and passed to onTransfersCreated, and it is closed when it
 * leaves composition. Its state flow supplies the status line, the message list and the attachment
 * button's busy flag. Text and files are sent through that transfer.
 */
package com.synonix.app.nearby

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synonix.app.data.IntercomEngine
import com.synonix.app.data.NearbyTransfer
import com.synonix.app.data.NearbyTransferState
import com.synonix.app.mesh.AlritixMeshActivity

/**
 * The intercom page: create or join a LAN channel, compare the verification code, then hold to
 * talk. Once both sides confirm, the same keys carry offline chat and files over TCP; the
 * transfer is handed to the activity, which closes it when it finishes.
 */
@Composable
fun NearbyCommunicationScreen(
    engine: IntercomEngine,
    account: String,
    onTransfersCreated: (NearbyTransfer) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Collected with the lifecycle, so the stage shown below follows the engine's latest state
    // while the screen is visible.
    val state by engine.state.collectAsStateWithLifecycle()
    // The peer address typed for joining; it is held with remember only, so it starts empty again
    // after a configuration change.
    var address by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // A new transfer for each confirmed channel; the activity resets the engine when it finishes,
    // which drops it again.
    val transfer = remember(state.ready) { if (state.ready) engine.localPeer()?.let { NearbyTransfer(context.applicationContext, account, it) } else null }
    // Keyed on transfer: when ready flips and a new transfer (or null) replaces the old one,
    // onDispose closes the old one before the new effect runs.
    DisposableEffect(transfer) {
        // The transfer is started before it is handed out; a null transfer does neither.
        transfer?.start(); transfer?.let(onTransfersCreated)
        onDispose { transfer?.close() }
    }
    // Until a transfer exists, a default NearbyTransferState stands in, so the status, list and
    // busy flag render with its defaults.
    val offline = transfer?.state?.collectAsStateWithLifecycle()?.value ?: NearbyTransferState()
    // The result is ignored; after granting, the user must press again to talk.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // A cancelled picker gives a null uri and nothing is sent; with no transfer the pick is also
    // dropped.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) transfer?.sendFile(uri, original = true) }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("返回") }
                Text("对讲机", style = MaterialTheme.typography.titleLarge)
            }
            // When addresses() is blank the screen says the device is not on a LAN.
            Text("本机地址：${IntercomEngine.addresses().ifBlank { "未连接局域网" }}", style = MaterialTheme.typography.bodyMedium)
            Text(state.message, style = MaterialTheme.typography.bodyMedium)
            // A blank code means no channel has been started yet.
            if (state.code.isBlank()) {
                Button(onClick = { engine.start(asHost = true) }, modifier = Modifier.fillMaxWidth()) { Text("创建频道") }
                OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("对方 IPv4 地址") }, singleLine = true)
                // Disabled while the address is blank; the text is passed to the engine as typed.
                OutlinedButton(onClick = { engine.start(asHost = false, address = address) }, modifier = Modifier.fillMaxWidth(), enabled = address.isNotBlank()) { Text("加入频道") }
                // Opens the mesh activity without touching the engine.
                OutlinedButton(onClick = { context.startActivity(Intent(context, AlritixMeshActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) { Text("AlriTix BLE Mesh") }
            } else if (!state.ready) {
                Text("验证码 ${state.code}", style = MaterialTheme.typography.headlineSmall)
                // Disabled after the local confirm so it is not sent twice; the stage changes only
                // when state.ready becomes true.
                Button(onClick = { engine.confirm() }, modifier = Modifier.fillMaxWidth(), enabled = !state.localConfirmed) { Text("验证码一致，确认") }
            } else {
                // Press and hold to talk; the first press asks for the microphone.
                Surface(
                    color = if (state.talking) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
                    shape = MaterialTheme.shapes.large,
                    modifier = Modifier.fillMaxWidth().height(72.dp).pointerInput(engine) {
                        // Each press checks the permission first; without it the press only
                        // launches the request and no talking starts.
                        detectTapGestures(onPress = {
                            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) microphone.launch(Manifest.permission.RECORD_AUDIO)
                            else { engine.startTalking(); tryAwaitRelease(); engine.stopTalking() }
                        })
                    },
                ) { Box(contentAlignment = Alignment.Center) { Text(if (state.talking) "松开结束" else "按住说话") } }
                Text(offline.status, style = MaterialTheme.typography.bodySmall)
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Message ids are the item keys, so they must be unique within the list.
                    items(offline.messages, key = { it.id }) { message ->
                        val label = (if (message.file != null) "附件：" else "") + message.text
                        Text(
                            "${if (message.mine) "我" else "对方"}：$label${if (message.mine) (if (message.acked) "（已送达）" else "（未确认）") else ""}",
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("离线消息") })
                    // The button is disabled for blank text, so the trimmed text is never empty;
                    // the draft is cleared right after the call, whatever the send does.
                    Button(onClick = { transfer?.sendText(text.trim()); text = "" }, enabled = text.isNotBlank()) { Text("发送") }
                    OutlinedButton(onClick = { pick.launch(arrayOf("*/*")) }, enabled = !offline.busy) { Text("附件") }
                }
            }
        }
    }
}
