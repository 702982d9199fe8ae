/*
 * Builds a full-screen column with a heading, a subtitle, one button and several fixed notes about
 * offline, face-to-face contact. Its only action beyond the optional back button is starting
 * IntercomActivity through the Compose context. It keeps no state of its own, so what it shows
 * depends only on whether onBack is given.
 */
package com.synonix.app.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.synonix.app.nearby.IntercomActivity

@Composable
fun NearbyScreen(
    onBack: (() -> Unit)? = null,
) {
    val context = LocalContext.current

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // When onBack is null the back button is left out entirely rather than shown disabled.
        if (onBack != null) {
            TextButton(onClick = onBack) { Text("返回") }
        }
        Text(
            text = "工具箱",
            style = MaterialTheme.typography.headlineLarge,
        )
        Text(
            text = "没有互联网，也能面对面联系",
            style = MaterialTheme.typography.titleLarge,
        )
        // Each tap builds a fresh explicit Intent with no extras or flags, so the started activity
        // gets no data from this screen.
        FilledTonalButton(
            onClick = { context.startActivity(Intent(context, IntercomActivity::class.java)) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("对讲机")
        }
        // The remaining texts are fixed and do not depend on any state.
        Text(
            text = "在同一个子页面使用离线聊天、对讲机和附件；连接同一 Wi-Fi 或手机热点即可，无需互联网。",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = "子页内置 AlriTix BLE Mesh 入口，用于安卓 SynoNix 与 iPhone AlriTix 近距离文字通讯。对讲机和文件直传当前仅支持安卓实验。",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = "无需账号。保持 App 在前台，先核对两端验证码。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
