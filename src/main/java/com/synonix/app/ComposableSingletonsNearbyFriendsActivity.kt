package com.synonix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsNearbyFriendsActivity {
    /**
     * Unlike the plain back label elsewhere, this description names where it returns to.
     */
    internal val `lambda$-787555364`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回联系人",
        )
    }

    internal val `lambda$-381110580`: @Composable RowScope.() -> Unit = {
        Text("发送申请")
    }

    internal val `lambda$-1999093366`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * This takes no RowScope receiver, unlike the two labels above, so it fits a non-row slot.
     */
    internal val `lambda$-654924476`: @Composable () -> Unit = {
        Text("发送好友申请，由对方确认后建立好友关系。")
    }
}
