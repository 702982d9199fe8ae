package com.synonix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$MomentPrivateActivityKt` {
    /**
     * Screen readers announce this content description for the back icon.
     */
    internal val `lambda$1106247899`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回",
        )
    }

    /**
     * The RowScope receiver makes this fit a row content slot, such as a button's label.
     */
    internal val `lambda$-729341925`: @Composable RowScope.() -> Unit = {
        Text("继续聊天")
    }

    internal val `lambda$1611161800`: @Composable () -> Unit = {
        Text("纯文字私信")
    }
}
