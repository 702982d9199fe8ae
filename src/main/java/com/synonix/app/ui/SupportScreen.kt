/*
 * Renders a scrollable support-contact page with a header row holding a back button, an intro
 * note, three contact cards built by SupportItem, and a closing hint card. The two copyable cards
 * write their text to the clipboard and then show a snackbar through a SnackbarHostState owned by
 * the Scaffold. The hours card passes a null callback, so it does nothing when tapped. SupportItem
 * derives both clickability and the copy icon from that one nullable callback, so the two stay in
 * step, and navigation is left to the caller through onBack.
 */
package com.synonix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun SupportScreen(onBack: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // remember keeps one SnackbarHostState across recompositions. A new instance on each
    // recomposition would no longer be the one the SnackbarHost observes, and pending messages
    // would be lost.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends, so the click handlers launch it in this composition-bound scope,
    // which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The clipboard is read here during composition because the onClick lambdas run outside
    // composition and cannot read composition locals themselves.
    val clipboard = LocalClipboardManager.current

    // Scaffold insets are applied before verticalScroll, and the 16/12 dp padding after it. The
    // insets therefore stay fixed while the inner padding scrolls with the content.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = colors.surface
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The back button only invokes onBack; this screen performs no navigation of its
                // own.
                IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, "返回", tint = colors.onSurface) }
                Text("联系支持", style = MaterialTheme.typography.titleLarge, color = colors.onSurface, fontWeight = FontWeight.Medium)
            }

            Spacer(Modifier.height(8.dp))
            Text(
                "本实例为私有化部署，由您的部署管理员负责维护。遇到问题可通过以下渠道联系支持团队。",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant
            )

            // Each copyable item repeats its displayed value as a separate literal in its onClick.
            // Changing one literal without the other makes the clipboard text differ from what the
            // card shows.
            Spacer(Modifier.height(16.dp))

            // 支持邮箱
            SupportItem(
                icon = { Icon(Icons.Rounded.Email, null, tint = colors.primary) },
                title = "支持邮箱",
                value = "support@mail.example",
                onClick = {
                    clipboard.setText(AnnotatedString("support@mail.example"))
                    scope.launch { snackbarHostState.showSnackbar("邮箱地址已复制") }
                }
            )

            Spacer(Modifier.height(12.dp))

            // 公众号
            SupportItem(
                icon = { Icon(Icons.Rounded.Chat, null, tint = colors.primary) },
                title = "服务公众号",
                value = "SynoNix 服务台",
                onClick = {
                    clipboard.setText(AnnotatedString("SynoNix 服务台"))
                    scope.launch { snackbarHostState.showSnackbar("公众号名称已复制") }
                }
            )

            // Passing null for onClick gives this card no click handling and no copy icon, so the
            // hours are display-only.
            Spacer(Modifier.height(12.dp))

            // 服务时间
            SupportItem(
                icon = { Icon(Icons.Rounded.Schedule, null, tint = colors.primary) },
                title = "服务时间",
                value = "工作日 9:00 - 18:00，紧急问题 7×24",
                onClick = null
            )

            Spacer(Modifier.height(16.dp))

            // 提示
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = colors.secondaryContainer)
            ) {
                Text(
                    "提示：点击条目可复制联系方式。重置密码、注册账号等账号相关问题，请优先联系部署管理员。",
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSecondaryContainer
                )
            }
        }
    }
}

/**
 * Draws one contact card with an icon, a small title and a larger value. A non-null onClick makes
 * the whole card tappable and adds a trailing copy icon.
 */
@Composable
private fun SupportItem(
    icon: @Composable () -> Unit,
    title: String,
    value: String,
    onClick: (() -> Unit)?
) {
    val colors = MaterialTheme.colorScheme
    // When onClick is null, then(Modifier) adds nothing to the chain, so the card gets no ripple
    // and no click semantics for accessibility.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surfaceContainer)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            icon()
            // weight(1f) gives the text column all leftover width, which keeps the copy icon at
            // the right edge even when the value is long.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
                Spacer(Modifier.height(2.dp))
                Text(value, style = MaterialTheme.typography.bodyLarge, color = colors.onSurface)
            }
            // This uses the same null check as the clickable modifier, so the copy icon appears
            // only on cards that actually respond to taps.
            if (onClick != null) {
                Icon(Icons.Rounded.ContentCopy, "复制", modifier = Modifier.width(20.dp).height(20.dp), tint = colors.onSurfaceVariant)
            }
        }
    }
}
