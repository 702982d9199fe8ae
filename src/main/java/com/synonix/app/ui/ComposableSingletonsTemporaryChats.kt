/*
 * Provides fixed composable lambdas that each draw one icon or one text label, held as properties
 * of a single object. Callers therefore pass the same lambda instance on every recomposition
 * instead of building a new one each time. None of them share state, and they can be used in any
 * order. Two of them take a RowScope receiver, so they fit content slots that are laid out as a
 * row; the others take no receiver.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Stateless composable lambdas shared by the temporary chat screens.
internal object ComposableSingletonsTemporaryChats {
    /**
     * The icon is fixed at 20 dp and followed by a 6 dp gap before the label. Its null
     * contentDescription marks it decorative, so accessibility services read only the text.
     */
    internal val groupChatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Groups, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u7fa4\u804a")
    }

    internal val openTemporaryChatIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.ChatBubbleOutline, contentDescription = "\u6253\u5f00\u4e34\u65f6\u804a\u5929")
    }

    /**
     * AutoMirrored flips the arrow in right-to-left layouts. chatBackIcon draws the same thing but
     * is kept as a separate instance.
     */
    internal val listBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "\u8fd4\u56de")
    }

    internal val listRefreshIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = "\u5237\u65b0")
    }

    internal val startTemporaryChatText: @Composable () -> Unit = {
        Text("\u53d1\u8d77\u4e34\u65f6\u804a\u5929")
    }

    /**
     * Its null contentDescription leaves this icon without a spoken label of its own.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Add, contentDescription = null)
    }

    /**
     * It takes the RowScope receiver so it can fill row-based slots, even though it draws only
     * text.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val requestTemporaryChatTitle: @Composable () -> Unit = {
        Text("\u7533\u8bf7\u4e34\u65f6\u804a\u5929")
    }

    internal val peerAccountLabel: @Composable () -> Unit = {
        Text("\u5bf9\u65b9\u8d26\u53f7")
    }

    internal val chatBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "\u8fd4\u56de")
    }

    internal val chatRefreshIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = "\u5237\u65b0")
    }

    internal val messagePlaceholder: @Composable () -> Unit = {
        Text("\u8f93\u5165\u6d88\u606f")
    }

    internal val sendIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Send, contentDescription = "\u53d1\u9001")
    }
}
