/*
 * Renders the profile tab: a header card with avatar, display name and connection status, followed
 * by a grouped list of three navigation rows. Its inputs come from the ClientState connection and
 * contacts flows and from the repository's token, account, user-info and nickname flows. Each is
 * collected as lifecycle-aware state, so the screen recomposes whenever any of them emits.
 * ProfileListGroup draws the rows, rounding only the outer corners of the group and shrinking a
 * row slightly while it is pressed. Navigation is left to the caller through the three callbacks.
 */
package com.synonix.app.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synonix.app.data.ClientState
import com.synonix.app.data.PrefsRepository
import org.json.JSONObject

/**
 * Holds no state of its own beyond remembered values; the three callbacks are passed straight
 * through as row click handlers.
 */
@Composable
fun ProfileScreen(repository: PrefsRepository, onEditProfile: () -> Unit, onSettings: () -> Unit, onContactSupport: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val connected by ClientState.connected.collectAsStateWithLifecycle()
    val connection by ClientState.connection.collectAsStateWithLifecycle()
    // Repository flows start from an empty string so the first frame can render before stored
    // values arrive; a blank token also keeps the sync effect below idle until a real token is
    // emitted.
    val token by repository.token.collectAsStateWithLifecycle(initialValue = "")
    val contacts by ClientState.contacts.collectAsStateWithLifecycle()
    val account by repository.account.collectAsStateWithLifecycle(initialValue = "")
    val userInfo by repository.userInfo.collectAsStateWithLifecycle(initialValue = "")
    val savedNickname by repository.profileNickname.collectAsStateWithLifecycle(initialValue = "")
    // Saved nickname first, then the nickname in the stored user info, then the account
    val name = remember(account, userInfo, savedNickname) {
        // The shadowing locals turn null emissions into empty strings. Example: blank nickname and
        // user info {"nickname":"A"} give "A"; user info that is not valid JSON makes runCatching
        // fall back to the account, or to the placeholder when the account is empty.
        val savedNickname = savedNickname.orEmpty()
        val userInfo = userInfo.orEmpty()
        when {
            savedNickname.isNotBlank() -> savedNickname
            // Blank user info skips JSON parsing entirely; an empty account then shows the fixed
            // placeholder text.
            userInfo.isBlank() -> account.ifEmpty { "未登录" }
            else -> runCatching { JSONObject(userInfo).optString("nickname").ifEmpty { account } }.getOrElse { account.ifEmpty { "未登录" } }
        }
    }
    val context = LocalContext.current
    // Pulls the profile (nickname, tags, board) from the server, at most once per token every five minutes.
    LaunchedEffect(token) { if (token.isNotBlank() && ProfileCardMemory.shouldSync(token)) syncProfileFromCloud(context, token) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 16.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceContainerHighest, RoundedCornerShape(20.dp))
                .padding(20.dp)
        ) {
            // The avatar version comes from the contact whose account equals the signed-in
            // account; with no match an empty string is passed.
            val avatarVersion = contacts.firstOrNull { it.account == account }?.avatarVersion.orEmpty()
            ProfileAvatar(name = name, account = account, token = token, version = avatarVersion, size = 56.dp)
            Spacer(Modifier.height(12.dp))
            Text(text = name, color = colors.onSurface, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            // Order matters: connected wins over any connection value, so "expired" or
            // "reconnecting" only show while not connected.
            val status = when {
                connected -> "在线"
                connection == "expired" -> "登录已过期"
                connection == "reconnecting" -> "正在重连"
                else -> "离线"
            }
            // Here "reconnecting" is checked before connected, so it overrides a true connected
            // flag on this line, unlike the status line above.
            val link = when {
                connection == "reconnecting" -> "正在自动重连"
                connected -> "是"
                else -> "否"
            }
            Text(text = "我的状态：$status\n连接至服务器：$link", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))
        ProfileListGroup(
            items = listOf(
                ProfileListItemData(title = "个人资料", subtitle = "编辑个人资料", onClick = onEditProfile),
                ProfileListItemData(title = "设置", subtitle = "设定内容", onClick = onSettings),
                ProfileListItemData(title = "联系支持", subtitle = "联系我们", onClick = onContactSupport)
            )
        )
    }
}

/**
 * Draws the items as one visual group whose outer corners are large and inner corners small,
 * separated by thin gaps.
 */
@Composable
private fun ProfileListGroup(items: List<ProfileListItemData>) {
    val colors = MaterialTheme.colorScheme
    Column {
        items.forEachIndexed { index, item ->
            val isFirst = index == 0
            val isLast = index == items.lastIndex
            // remember inside the loop is tied to call position, so each row keeps its own
            // interaction source as long as item count and order stay the same.
            val interactionSource = remember { MutableInteractionSource() }
            val isPressed by interactionSource.collectIsPressedAsState()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .scale(if (isPressed) 0.97f else 1f)
                    .background(
                        colors.surfaceContainerLow,
                        RoundedCornerShape(
                            topStart = if (isFirst) 28.dp else 8.dp,
                            topEnd = if (isFirst) 28.dp else 8.dp,
                            bottomEnd = if (isLast) 28.dp else 8.dp,
                            bottomStart = if (isLast) 28.dp else 8.dp
                        )
                    )
                    .height(72.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = LocalIndication.current,
                        onClick = item.onClick
                    )
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(colors.primaryContainer, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // A null description marks the icon as decorative; the title text carries the
                    // meaning.
                    Icon(imageVector = Icons.Rounded.Person, contentDescription = null, modifier = Modifier.size(24.dp), tint = colors.onPrimaryContainer)
                }
                Spacer(Modifier.width(12.dp))
                // The weight gives the text column all remaining width, pushing the chevron to the
                // end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = item.title, color = colors.onSurface, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(2.dp))
                    Text(text = item.subtitle, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
                Icon(imageVector = Icons.Rounded.ChevronRight, contentDescription = null, tint = colors.onSurfaceVariant)
            }
            // Gaps go only between rows, never after the last one.
            if (!isLast) Spacer(Modifier.height(3.dp))
        }
    }
}
