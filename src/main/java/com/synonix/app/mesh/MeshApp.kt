/*
 * Renders a nearby-chat screen over an engine whose state flow supplies the status, peers,
 * nickname and messages. User actions call engine methods and do not edit that state here.
 * Remembered local state holds the chosen private peer, the nickname being edited and the unsent
 * draft. The permission check runs once per engine, and the system request opens only when
 * permissions are missing. Messages are filtered to the chosen channel and drawn by
 * MeshMessageRow, which decodes images and offers playback for other media.
 */
package com.synonix.app.mesh

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

/**
 * The mesh chat screen over [engine]: status, nickname, nearby peers (tap one for an encrypted
 * private chat, 公开 for the public channel), the messages of the chosen channel and a composer.
 * Asks for the Bluetooth permissions on first show, then starts the engine.
 */
@Composable
fun MeshApp(engine: AlritixMeshEngine, onClose: () -> Unit) {
    val state by engine.state.collectAsState()
    var privatePeer by remember { mutableStateOf<String?>(null) }
    // Seeded from the engine once, so later engine changes reach the field only through the save
    // button below.
    var nickname by remember { mutableStateOf(state.nickname) }
    var draft by remember { mutableStateOf("") }
    // all() is true on an empty result map, so an empty grant result also starts the engine; any
    // single denial calls permissionDenied instead.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) engine.start() else engine.permissionDenied()
    }
    // Keyed on engine, so recomposition doesn't repeat the check; only a different engine instance
    // reruns it.
    LaunchedEffect(engine) {
        if (engine.hasPermissions()) engine.start() else permissions.launch(engine.requiredPermissions())
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onClose) { Text("返回") }
                    Text("近距离通讯", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    // The choice between stop and start reads state.running at tap time.
                    TextButton(onClick = { if (state.running) engine.stop() else engine.start() }) {
                        Text(if (state.running) "暂停" else "开始")
                    }
                }
                Text("${state.status} · ${state.peerCount} 台设备", style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(nickname, { nickname = it }, Modifier.weight(1f), label = { Text("昵称") }, singleLine = true)
                    // After saving, the field takes whatever nickname the engine state holds right
                    // after the call, so any change the engine makes shows at once.
                    TextButton(onClick = { engine.setNickname(nickname); nickname = engine.state.value.nickname }) { Text("保存") }
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null privatePeer stands for the public channel.
                    item { FilterChip(privatePeer == null, { privatePeer = null }, { Text("公开") }) }
                    items(state.peers, key = { it.id }) { peer ->
                        FilterChip(privatePeer == peer.id, {
                            privatePeer = peer.id
                            // The chip is marked selected before the engine is asked to begin the
                            // private chat.
                            engine.beginPrivateChat(peer.id)
                        }, { Text(if (peer.encrypted) "🔒 ${peer.nickname}" else peer.nickname) })
                    }
                }
                val shown = state.messages.filter {
                    // For example, a private message with peerId "x" shows only while chip x is
                    // selected, and never in the public view.
                    if (privatePeer == null) !it.privateMessage else it.privateMessage && it.peerId == privatePeer
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Lazy list keys must be unique, so two messages with the same id would fail
                    // here.
                    items(shown, key = { it.id }) { MeshMessageRow(it) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text("输入消息…") })
                    // The draft is cleared only when sendMessage returns true, so a rejected send
                    // keeps the text.
                    Button(onClick = { if (engine.sendMessage(draft, privatePeer)) draft = "" }) { Text("发送") }
                }
            }
        }
    }
}

@Composable
private fun MeshMessageRow(message: MeshChatMessage) {
    // The sender's own messages align to the end and others to the start.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start) {
        Text(message.sender, style = MaterialTheme.typography.labelSmall)
        val path = message.mediaPath
        // Keyed on path, so the file is decoded once per path, not on every recomposition; an
        // undecodable file yields null and falls through to the play branch.
        val bitmap = remember(path) {
            if (path != null && message.mediaMime?.startsWith("image/") == true) BitmapFactory.decodeFile(path) else null
        }
        when {
            bitmap != null -> Image(bitmap.asImageBitmap(), message.mediaName, Modifier.size(160.dp))
            // Any non-image media path gets a play button; each tap builds a new player that
            // releases itself when playback completes.
            path != null -> TextButton(onClick = {
                MediaPlayer().apply { setDataSource(path); setOnCompletionListener { it.release() }; prepare(); start() }
            }) { Text("${message.text} 播放") }
            else -> Text(message.text, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
