/*
 * Holds fixed composable lambdas for one screen: a back-arrow icon with a content description, two
 * RowScope text labels for row-content slots such as button bodies, and a one-line hint. Each is
 * one shared value, reused on every recomposition.
 */
package com.synonix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsNearbyFriendsActivity {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so it always points back.
     */
    internal val backToContactsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回联系人",
        )
    }

    internal val sendRequestLabel: @Composable RowScope.() -> Unit = {
        Text("发送申请")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val friendRequestHint: @Composable () -> Unit = {
        Text("发送好友申请，由对方确认后建立好友关系。")
    }
}
