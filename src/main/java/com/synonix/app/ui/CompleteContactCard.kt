/*
 * Renders a contact's profile card, alone or inside a full-screen page, by seeding state from
 * in-memory caches and then refreshing it from the server. CompleteContactCardPage wraps the card
 * with a header and back handling and asks for the full variant. CompleteContactCard keeps info,
 * avatar and board state keyed by token and account, fetches contact info, then the avatar, then
 * the board image only if the info carries a board version. The full variant adds a detail list
 * built with CardField and a row that opens the contact's moments.
 */
package com.synonix.app.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.synonix.app.moments.MomentsActivity
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CompleteContactCardPage(account: String, name: String, token: String, onBack: () -> Unit) {
    val view = LocalView.current
    // Picks light system bars from the surface colour, so a white surface (luminance 1.0) gets
    // dark bar icons and a near-black one gets light icons.
    val light = MaterialTheme.colorScheme.surface.luminance() > 0.5f
    // Runs after every successful composition, but only changes bar appearance when the view's
    // parent is a DialogWindowProvider; anywhere else the cast yields null and nothing happens.
    SideEffect {
        (view.parent as? DialogWindowProvider)?.window?.let { window ->
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = light
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = light
        }
    }
    // Sends the system back gesture to the same callback as the header button.
    BackHandler(onBack = onBack)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Text("‹", style = MaterialTheme.typography.headlineSmall) }
                Text("个人名片", style = MaterialTheme.typography.titleLarge)
            }
            CompleteContactCard(account = account, name = name, token = token, full = true)
        }
    }
}

@Composable
fun CompleteContactCard(account: String, name: String, token: String, full: Boolean = false, onClick: (() -> Unit)? = null) {
    val context = LocalContext.current
    // Token and account together form the key, so the same account seen under two tokens gets
    // separate cache entries.
    val cacheKey = "$token:$account"
    // The remembered values start from whatever the caches already hold, so a card seen before
    // shows its data at once, before the network call finishes.
    val info = remember(cacheKey) { mutableStateOf(ContactCardMemory.info[cacheKey]) }
    val avatar = remember(cacheKey) { mutableStateOf(ProfileCardMemory.avatar(context, account)) }
    val board = remember(cacheKey) { mutableStateOf(ContactCardMemory.boards[cacheKey]) }
    // Keyed on account only, so a token change alone keeps the earlier error text.
    val error = remember(account) { mutableStateOf("") }
    // Restarts, cancelling any running load, whenever account or token changes.
    LaunchedEffect(account, token) {
        // With a blank token nothing is fetched, and the card shows only cached data or the
        // fallbacks derived from name.
        if (token.isBlank()) return@LaunchedEffect
        runCatching {
            val response = liveApiRequest("contact-info?account=${URLEncoder.encode(account, "UTF-8")}", token)
            info.value = response.getJSONObject("contact")
            // Keep the in-memory cache bounded
            if (ContactCardMemory.info.size > 64) { ContactCardMemory.info.clear(); ContactCardMemory.boards.clear() }
            // info.value was assigned on the line above from a non-null result, so the assertion
            // holds here.
            ContactCardMemory.info[cacheKey] = info.value!!
        }.onFailure { error.value = it.message ?: "资料加载失败" }
        // The avatar is loaded whether or not the info request succeeded.
        avatar.value = loadProfileAvatar(context, account, token)
        // This may read cached info if the fresh request failed, so a board can still load from a
        // cached version.
        val boardVersion = info.value?.optString("boardVersion")
        if (!boardVersion.isNullOrBlank()) runCatching {
            val boardResponse = liveApiRequest("profile/board?account=${URLEncoder.encode(account, "UTF-8")}", token)
            // Bitmap building runs on the IO dispatcher, off the composition thread.
            board.value = withContext(Dispatchers.IO) { boardBitmap(boardResponse) }
            // Only a non-null bitmap is cached; if the board fetch fails, the board shown before
            // stays in place.
            board.value?.let { ContactCardMemory.boards[cacheKey] = it }
        }
    }
    val value = info.value
    // Falls back to name cut before its last '#', so "alice#0421" becomes "alice", and a name with
    // no '#' is used whole.
    val displayName = value?.optString("displayNickname")?.ifBlank { null } ?: name.substringBeforeLast("#", name)
    val handle = value?.optString("handle")?.ifBlank { null } ?: name
    // optString returns an empty string for a missing key, so accountType is used only when
    // displayAccountType is absent; with no info at all this is null and the label falls to the
    // standard account text.
    val displayType = value?.let { it.optString("displayAccountType", it.optString("accountType")) }
    val displayTypeLabel = when (displayType) {
        "unverified" -> "未认证用户"
        "premium" -> "Premium 用户"
        "admin" -> "ADMIN"
        else -> "标准个人账户"
    }
    val boardImage = board.value
    // White text is used only over a board that profileBoardUsesLightText accepts; with no board
    // the theme's onPrimaryContainer colour applies.
    val boardLight = boardImage != null && profileBoardUsesLightText(boardImage)
    val onDark = if (boardLight) Color.White else MaterialTheme.colorScheme.onPrimaryContainer
    val profile = value?.optJSONObject("profileCard")
    val tags = profile?.optJSONArray("tags")
    Surface(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        Box(Modifier.fillMaxWidth()) {
            // matchParentSize lets the Row decide the card's height (at least 166dp) while the
            // board fills that area behind it, cropped.
            if (boardImage != null) {
                Image(
                    bitmap = boardImage.asImageBitmap(),
                    contentDescription = "名片背景板",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
            Row(
                Modifier.fillMaxWidth().heightIn(min = 166.dp).padding(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(Modifier.size(76.dp), shape = CircleShape, color = MaterialTheme.colorScheme.surface) {
                    val image = avatar.value
                    // Without an avatar bitmap a generic account icon is centred in the circle.
                    if (image != null) Image(image.asImageBitmap(), "用户头像", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    else Box(contentAlignment = Alignment.Center) { Icon(Icons.Rounded.AccountCircle, null, Modifier.size(36.dp)) }
                }
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    Text(displayName, color = onDark, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Surface(Modifier.padding(vertical = 5.dp), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)) {
                        Text(displayTypeLabel, Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    }
                    Text(handle, color = onDark, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Tags are joined with no separator, so ["a","b"] renders as "#a#b" on one
                    // line.
                    if (tags != null && tags.length() > 0) Text((0 until tags.length()).joinToString("") { "#${tags.optString(it)}" }, color = onDark, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
    // The detail section, moments link and error text appear only on the full card.
    if (full) {
        Spacer(Modifier.height(12.dp))
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (tags != null && tags.length() > 0) CardField("个性化标签", (0 until tags.length()).joinToString("") { "#${tags.optString(it)}" })
                CardField("昵称", displayName); CardField("SynoNix ID", handle); CardField("账号", account)
                // Each text field is shown only when the profile has a non-blank value for it.
                listOf("bio" to "个人简介", "gender" to "性别", "birthday" to "生日").forEach { (field, label) ->
                    val text = profile?.optString(field)?.ifBlank { null }
                    if (text != null) CardField(label, text)
                }
                listOf("emails" to "邮箱", "phones" to "电话").forEach { (field, label) ->
                    val values = profile?.optJSONArray(field)
                    // Every email or phone goes on its own line; an empty or missing array hides
                    // the row.
                    if (values != null && values.length() > 0) CardField(label, (0 until values.length()).joinToString("\n") { values.optString(it) })
                }
                // Remark and group come from the contact object itself, not from profileCard.
                val remark = value?.optString("remark")?.ifBlank { null }; if (remark != null) CardField("备注", remark)
                val group = value?.optString("group")?.ifBlank { null }; if (group != null) CardField("联系人分组", group)
            }
        }
        // Passes the account and the resolved display name to MomentsActivity as the author
        // extras.
        Surface(onClick = { context.startActivity(Intent(context, MomentsActivity::class.java).putExtra("author", account).putExtra("authorName", displayName)) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Text("Ta 的朋友圈", Modifier.weight(1f)); Text("›") }
        }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun CardField(label: String, value: String) {
    // The label column has a fixed 80dp width and the value takes the remaining width, so long
    // values wrap under their own column and labels stay aligned.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.width(80.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
}
