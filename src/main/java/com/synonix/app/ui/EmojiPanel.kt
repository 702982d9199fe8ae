package com.synonix.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A row of emoji; a tap hands the emoji to onPick. */
@Composable
internal fun EmojiPanel(onPick: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        listOf("😀", "😂", "😊", "😍", "👍", "👏", "🙏", "🎉", "❤️", "😢", "😮", "🤔").forEach { emoji ->
            TextButton(onClick = { onPick(emoji) }) { Text(emoji) }
        }
    }
}
