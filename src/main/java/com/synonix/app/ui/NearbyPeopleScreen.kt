/*
 * Shows a screen where the signed-in user runs a nearby discovery session over the local network
 * and adds the people it finds as contacts. Account, token and nickname come from the repository
 * flows. A NearbyPeople instance built from them supplies the people, running and status flows
 * that drive the list, progress bar and status line. Starting always passes through a confirmation
 * dialog, and on newer platform versions through a permission request. Adding passes through a
 * second dialog that calls ClientState.addContact. Scanning is stopped when the screen leaves
 * composition or the resumed state, or when the instance is rebuilt.
 */
package com.synonix.app.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.synonix.app.data.ClientState
import com.synonix.app.data.NearbyPeople
import com.synonix.app.data.NearbyPerson
import com.synonix.app.data.PrefsRepository
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NearbyPeopleScreen(repository: PrefsRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val me by repository.account.collectAsStateWithLifecycle("")
    val token by repository.token.collectAsStateWithLifecycle("")
    val nickname by repository.profileNickname.collectAsStateWithLifecycle("")
    val contacts by ClientState.contacts.collectAsStateWithLifecycle()
    // Keyed on account and nickname, so a change to either builds a new instance, and the effect
    // below stops the old one. A blank nickname falls back to the account as the advertised name.
    val nearby = remember(me, nickname) { NearbyPeople(context, me, nickname.ifBlank { me }) }
    val people by nearby.people.collectAsStateWithLifecycle()
    val scanning by nearby.running.collectAsStateWithLifecycle()
    val nearbyStatus by nearby.status.collectAsStateWithLifecycle()
    var confirmPublic by remember { mutableStateOf(false) }
    // A local message set by the permission callback or by an add attempt. While it is non-blank
    // it replaces the nearby status text, and each press of the main button clears it.
    var status by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<NearbyPerson?>(null) }
    // True only while an addContact call is in flight. It disables every row's add button and both
    // buttons of the add dialog, and it stops that dialog from being dismissed.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The callback only reports the result and never calls start itself, so after a grant the user
    // must press start and confirm again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        status = if (granted) "本地网络权限已允许。请再次点击开始并确认开启附近发现" else "未允许本地网络访问，仍可通过完整账号或名片添加"
    }
    // Runs stop on the current instance when the screen leaves composition or when a new instance
    // replaces it.
    DisposableEffect(nearby) { onDispose { nearby.stop() } }
    // repeatOnLifecycle starts the block each time the lifecycle reaches RESUMED and cancels it
    // when the lifecycle drops below that state. Coming back to RESUMED never restarts scanning by
    // itself.
    LaunchedEffect(nearby, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Scanning ends as soon as the screen leaves the resumed state
            try { awaitCancellation() } finally { nearby.stop() }
        }
    }
    Scaffold(topBar = { TopAppBar(title = { Text("附近的人") }, navigationIcon = { IconButton(onClick = onBack) { Text("返回") } }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("双方连接同一 Wi-Fi 或手机热点，并同时在本页开始扫描。无需定位，不会扫描所有平台注册用户。", style = MaterialTheme.typography.bodyMedium)
            Text("扫描期间你的账号与昵称对同一网络的扫描者可见，2 分钟自动停止，离开页面也会停止。附近昵称仅供辨认，添加前请核对账号。", style = MaterialTheme.typography.bodySmall)
            Text(if (scanning) "附近发现：已开启（最多 2 分钟）" else "附近发现：已关闭", style = MaterialTheme.typography.titleMedium)
            // Pressing while scanning stops at once. Pressing while idle only opens the
            // confirmation dialog, so the user never becomes visible without confirming.
            Button(onClick = {
                status = ""
                if (scanning) nearby.stop() else confirmPublic = true
            }, Modifier.fillMaxWidth(), enabled = me.isNotBlank() && token.isNotBlank()) {
                Text(if (scanning) "停止扫描与附近可见" else "开始扫描并对附近可见")
            }
            if (scanning) LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(status.ifBlank { nearbyStatus }, style = MaterialTheme.typography.bodySmall)
            if (scanning && people.isEmpty()) Text("暂未发现附近用户。请让对方也打开本页开始扫描；访客 Wi-Fi 或热点隔离可能阻止发现。")
            LazyColumn(Modifier.weight(1f)) {
                // Keying by account keeps each row's identity stable as the people list updates.
                items(people, key = { it.account }) { person ->
                    val existing = contacts.any { it.account == person.account }
                    Surface(tonalElevation = 1.dp, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                        Row(Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) { Text(person.nickname, style = MaterialTheme.typography.titleSmall); Text("@${person.account}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline) }
                            // A person whose account is already in contacts gets a chip with an
                            // empty click handler instead of an add button. The match is on
                            // account only.
                            if (existing) AssistChip(onClick = { }, label = { Text("已添加") })
                            else Button(onClick = { selected = person }, enabled = !busy) { Text("添加") }
                        }
                    }
                }
            }
        }
    }
    // On SDK 37 and above, if ACCESS_LOCAL_NETWORK is not granted, confirming requests it instead
    // of starting. Below SDK 37 it calls start directly.
    if (confirmPublic) AlertDialog(
        onDismissRequest = { confirmPublic = false },
        confirmButton = { TextButton(onClick = {
            confirmPublic = false
            if (Build.VERSION.SDK_INT >= 37 && context.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") != PackageManager.PERMISSION_GRANTED) permission.launch("android.permission.ACCESS_LOCAL_NETWORK") else nearby.start()
        }) { Text("确认") } },
        dismissButton = { TextButton(onClick = { confirmPublic = false }) { Text("取消") } },
        title = { Text("开启附近发现") },
        text = { Text("开始后，你的账号和昵称会在当前网络中对其他开启扫描的设备可见，最长 2 分钟。是否继续？") },
    )
    selected?.let { person ->
        AlertDialog(
            onDismissRequest = { if (!busy) selected = null },
            confirmButton = { TextButton(onClick = {
                busy = true
                scope.launch {
                    // On failure, the exception message, or a fixed fallback when that message is
                    // null, is written into status.
                    status = ClientState.addContact(token, person.account, person.nickname).getOrElse { it.message ?: "添加失败" }
                    // The dialog closes only when the resulting text is blank. Any other text
                    // keeps it open and shows that text as the status line.
                    if (status.isBlank()) selected = null
                    busy = false
                }
            }, enabled = !busy) { Text(if (busy) "添加中…" else "确认添加") } },
            dismissButton = { TextButton(onClick = { selected = null }, enabled = !busy) { Text("取消") } },
            title = { Text("添加附近的人") },
            text = { Text("附近显示：${person.nickname}\n账号：@${person.account}\n\n请核对完整账号。服务器会验证该账号存在；附近广播不代表身份已经验证。") },
        )
    }
}
