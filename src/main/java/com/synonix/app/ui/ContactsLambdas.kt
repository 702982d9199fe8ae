/*
 * Holds ready-made composable slot lambdas for the contacts screens, covering text labels,
 * placeholder hints, icons and button contents. Each one is a val in a singleton object, so every
 * caller gets the same lambda instance rather than a new one built on each composition. Lambdas
 * with a RowScope receiver fit slots that lay content out in a row, such as Material 3 button
 * content.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.Report
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ContactsLambdas {
    val nearbyLabel: @Composable RowScope.() -> Unit = { Text("附近好友") }
    val searchContactsHint: @Composable () -> Unit = { Text("搜索联系人") }
    /**
     * Icons here pass a null contentDescription, so accessibility services skip them. Only the two
     * back arrows below carry a spoken description.
     */
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Search, contentDescription = null) }
    /**
     * The add, block and group-add icons share a 17.dp size, while the edit and report icons below
     * use 18.dp.
     */
    val addIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(17.dp)) }
    val blockIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Block, contentDescription = null, modifier = Modifier.size(17.dp)) }
    val groupAddIcon: @Composable () -> Unit = { Icon(Icons.Rounded.GroupAdd, contentDescription = null, modifier = Modifier.size(17.dp)) }
    val allPeopleLabel: @Composable () -> Unit = { Text("所有人") }
    val specialCareLabel: @Composable () -> Unit = { Text("特别关心") }
    val groupChatLabel: @Composable () -> Unit = { Text("群聊") }
    /**
     * The LazyItemScope receiver lets this be passed directly as an item's content in a lazy list,
     * where it adds 12.dp of vertical gap.
     */
    val itemSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }
    val cancelButton: @Composable RowScope.() -> Unit = { Text("取消") }
    val addContactLabel: @Composable () -> Unit = { Text("添加联系人") }
    val nicknameHint: @Composable () -> Unit = { Text("昵称 / 邮箱 / 昵称#12345") }
    val confirmLabel: @Composable RowScope.() -> Unit = { Text("知道了") }
    val backToContactsIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回联系人") }
    /**
     * In a row slot the icon and text sit side by side, and the 4.dp start padding on the text
     * keeps them apart.
     */
    val editButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
        Text("编辑", modifier = Modifier.padding(start = 4.dp))
    }
    /**
     * Here the gap comes from a 7.dp Spacer instead of padding. Inside a row, it adds 7.dp of
     * width between the icon and the text.
     */
    val reportButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Report, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(7.dp))
        Text("举报这段对话")
    }
    val confirmDialogButton: @Composable RowScope.() -> Unit = { Text("知道了") }
    val reportFeedbackLabel: @Composable () -> Unit = { Text("举报反馈") }
    val backToCardIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回名片") }
    val remarkLabel: @Composable () -> Unit = { Text("备注") }
    val newGroupButton: @Composable RowScope.() -> Unit = { Text("新建分组") }
    val createAndSelectLabel: @Composable RowScope.() -> Unit = { Text("创建并选择") }
    val cancelSecondaryButton: @Composable RowScope.() -> Unit = { Text("取消") }
    val newGroupTitle: @Composable () -> Unit = { Text("新建联系人分组") }
    val groupNameLabel: @Composable () -> Unit = { Text("分组名称") }
}
