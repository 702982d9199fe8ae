/*
 * Holds Compose slot lambdas for the friend-requests screen: a back-arrow icon and three button
 * labels. Because they are stored as values in an object, each one is created once, and every
 * caller gets the same lambda instance.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FriendRequestsComposables {
    /**
     * Takes no receiver, so it fits an icon slot such as a navigation icon. The content
     * description is the text that accessibility services read for the arrow.
     */
    internal val backToContactsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回联系人"
        )
    }

    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, so this label and
     * the two below can be passed directly as a button's content.
     */
    internal val refreshText: @Composable RowScope.() -> Unit = { Text("刷新") }

    internal val refuseText: @Composable RowScope.() -> Unit = { Text("拒绝") }

    internal val agreeText: @Composable RowScope.() -> Unit = { Text("同意") }
}
