/*
 * Holds the fixed labels of a clear-attachment-storage confirmation flow as composable lambdas;
 * each is created once when the object initializes, so every read returns the same instance.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ClearAttachmentStorageSingletons {
    val clearStorageButtonText: @Composable RowScope.() -> Unit = {
        Text("清空附件存储")
    }
    val nextButtonText: @Composable RowScope.() -> Unit = {
        Text("下一步")
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    /**
     * Unlike the button labels, this lambda has no RowScope receiver, so it fits plain composable
     * slots rather than button content.
     */
    val clearConfirmText: @Composable (() -> Unit) = {
        Text("清空服务器附件存储？")
    }
    val cancelConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val receivedConfirmText: @Composable (() -> Unit) = {
        Text("是否已经完全接收附件？")
    }
}
