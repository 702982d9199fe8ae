/*
 * Holds fixed Chinese labels and icons as composable lambdas stored in one object, so each lambda
 * is created once and the same instance can be passed into slots wherever group chat screens need
 * them. Nothing here keeps state or depends on call order.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsGroupChats {

  /**
   * The RowScope receiver lets these text lambdas go straight into slots typed RowScope.() ->
   * Unit, such as a material3 Button's content.
   */
  internal val backHomeButtonText: @Composable RowScope.() -> Unit = {
    Text("返回首页")
  }

  /**
   * The contentDescription is what accessibility services read aloud for the icon.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Rounded.ArrowBack,
      contentDescription = "返回",
    )
  }

  internal val createGroupIcon: @Composable () -> Unit = {
    Icon(
      Icons.Rounded.Add,
      contentDescription = "创建群聊",
    )
  }

  internal val createButtonText: @Composable RowScope.() -> Unit = {
    Text("创建")
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val createGroupTitle: @Composable () -> Unit = {
    Text("创建群聊")
  }

  internal val groupNameLabel: @Composable () -> Unit = {
    Text("群聊名称")
  }

  internal val backToGroupChatIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Rounded.ArrowBack,
      contentDescription = "返回群聊",
    )
  }

  /**
   * It uses the auto-mirrored send icon, so it flips in right-to-left layouts like the back
   * arrows.
   */
  internal val sendIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Rounded.Send,
      contentDescription = "发送群消息",
    )
  }
}
