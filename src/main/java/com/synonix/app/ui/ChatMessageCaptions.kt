/*
 * Stores each attachment's expiry mode, sender and label in process-wide Compose state maps, keyed
 * by attachment id. rememberMessageSender fills them from message JSON, and the lookup functions
 * read them back with defaults. ChatSenderCaption draws the one-line name above a bubble, reading
 * the row's fields by reflection and picking a cached nickname, the chat's display name or the
 * user's own name.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.json.JSONObject

private val attachmentModes = mutableStateMapOf<String, String>()
private val attachmentSenders = mutableStateMapOf<String, String>()
private val attachmentExpiryLabels = mutableStateMapOf<String, String>()

/**
 * Drops a trailing "#" plus exactly five digits, so "Ann#12345" becomes "Ann"; "Ann#123" is left
 * unchanged.
 */
fun shortChatNickname(name: String): String = name.replace(Regex("#\\d{5}$"), "")

fun attachmentExpiryMode(id: String): String = attachmentModes[id] ?: "off"

fun attachmentSender(id: String): String = attachmentSenders[id] ?: ""

fun attachmentExpiryLabel(id: String): String = attachmentExpiryLabels[id] ?: ""

fun rememberMessageSender(message: JSONObject) {
    rememberChatMessageFacts(message)
    message.optJSONObject("attachment")?.let { attachment ->
        val id = attachment.optString("id")
        if (id.isNotBlank()) {
            // Once past 3000 entries, the label map is emptied all at once before the new entry is
            // added.
            if (attachmentExpiryLabels.size > 3000) attachmentExpiryLabels.clear()
            attachmentModes[id] = attachment.optString("expiryMode", "off")
            attachmentSenders[id] = message.optString("sender")
            // Read without a default, so a missing expiryMode falls to the else label, which
            // matches the "off" mode stored above.
            attachmentExpiryLabels[id] = when (attachment.optString("expiryMode")) {
                "view-once" -> "阅后即焚 · 仅可查看一次"
                "1m" -> "查看后60秒销毁"
                "10s" -> "查看后10秒销毁"
                "15s" -> "查看后15秒销毁"
                else -> "永久 · 不定时销毁"
            }
        }
    }
    val messageId = message.optString("id")
    val nickname = message.optString("senderNickname")
    if (messageId.isNotBlank() && nickname.isNotBlank()) {
        // Same 3000-entry cap; stored nicknames already have their numeric tag stripped.
        if (MessageCaptionCache.names.size > 3000) MessageCaptionCache.names.clear()
        MessageCaptionCache.names[messageId] = shortChatNickname(nickname)
    }
}

@Composable
fun ChatSenderCaption(row: Any) {
    val context = LocalContext.current
    // Built once per caption: the repository is created by reflection, and any failure yields a
    // flow that emits only an empty string.
    val accountFlow = remember {
        try {
            val repoClass = Class.forName("com.synonix.app.data.PrefsRepository")
            val constructor = repoClass.getConstructor(Context::class.java)
            val repo = constructor.newInstance(context.applicationContext)
            repo.javaClass.getMethod("getAccount").invoke(repo) as Flow<String>
        } catch (_: Throwable) {
            flowOf("")
        }
    }
    val accountState = accountFlow.collectAsState(initial = ProfileCardMemory.account)
    val identityPrefs = context.getSharedPreferences("synonix_profile_identity", Context.MODE_PRIVATE)
    val savedNickname = identityPrefs.getString("nickname_" + accountState.value, "") ?: ""
    // Own-name fallback order: the saved per-account nickname, then ProfileCardMemory.nickname,
    // then the account string.
    val defaultSelfName = savedNickname.ifBlank {
        ProfileCardMemory.nickname.ifBlank { accountState.value }
    }
    val layoutSession = LocalChatLayoutSession.current
    val contactDisplayName = layoutSession?.displayName ?: ""
    val name = try {
        val id = invokeGetter(row, "getId")?.toString().orEmpty()
        val mine = invokeGetter(row, "getMine") == true
        // A cached nickname for the message id comes first. Otherwise other people's rows show the
        // chat's display name or the row's sender, and own rows show defaultSelfName. A reflection
        // error leaves the caption empty.
        MessageCaptionCache.names[id].orEmpty().ifBlank {
            if (!mine) contactDisplayName.ifBlank { invokeGetter(row, "getSender")?.toString().orEmpty() } else defaultSelfName
        }
    } catch (_: Throwable) {
        ""
    }
    Text(
        shortChatNickname(name),
        modifier = Modifier.widthIn(max = 220.dp).padding(bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false
    )
}

/**
 * getMethod finds only public methods, inherited ones included; a missing getter throws, and the
 * caller turns that into an empty name.
 */
private fun invokeGetter(target: Any, name: String): Any? {
    val method = target.javaClass.getMethod(name)
    method.isAccessible = true
    return method.invoke(target)
}
