package com.synonix.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.synonix.app.R

/**
 * The message composer: emoji toggle, draft field and send button. While disabled, the field shows
 * disabledMessage and nothing can be typed or sent.
 */
@Composable
internal fun ComposerPanel(
    draft: String,
    onDraftChange: (String) -> Unit,
    onEmoji: () -> Unit,
    onSend: () -> Unit,
    sending: Boolean,
    disabled: Boolean = false,
    disabledMessage: String = "",
) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onEmoji, enabled = !disabled) { Icon(Icons.Outlined.EmojiEmotions, contentDescription = "表情") }
        OutlinedTextField(
            draft, onDraftChange, Modifier.weight(1f), enabled = !disabled,
            placeholder = { Text(if (disabled) disabledMessage else "输入群聊消息") }, maxLines = 4, shape = RoundedCornerShape(24.dp),
        )
        IconButton(onClick = onSend, enabled = !disabled && !sending && draft.isNotBlank()) {
            Icon(painterResource(R.drawable.ic_tg24_send_origami_boat), contentDescription = "发送", tint = Color.Unspecified, modifier = Modifier.size(32.dp))
        }
    }
}
