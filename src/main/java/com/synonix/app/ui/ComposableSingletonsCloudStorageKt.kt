package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, non-capturing composable lambdas used by the cloud storage screens.
internal object `ComposableSingletons$CloudStorageKt` {
  /**
   * Each lambda captures nothing, so one instance serves every composition; the RowScope receiver
   * of the button contents goes unused.
   */
  internal val `lambda$187309072`: @Composable (RowScope.() -> Unit) = {
        Text(text = "启用")
    }

  internal val `lambda$-1944041650`: @Composable (RowScope.() -> Unit) = {
        Text(text = "取消")
    }

  /**
   * Title slots take no receiver, unlike the button contents, which receive RowScope.
   */
  internal val `lambda$-986016023`: @Composable (() -> Unit) = {
        Text(text = "是否启用 ZJRawCloud？")
    }

  internal val `lambda$-1953426289`: @Composable (RowScope.() -> Unit) = {
        Text(text = "取消")
    }

  internal val `lambda$-148922955`: @Composable (() -> Unit) = {
        // This back icon names its destination, unlike the plain back icons below, so screen
        // readers can tell the two back actions apart.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回云盘",
        )
    }

  internal val `lambda$-720174188`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回",
        )
    }

  /**
   * Same content as the previous lambda but a separate instance, so the two are distinct
   * objects.
   */
  internal val `lambda$-152876824`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回",
        )
    }

  internal val `lambda$812767775`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "刷新云存储",
        )
    }

  internal val `lambda$2031047392`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Settings,
            contentDescription = "云盘设置",
        )
    }

  /**
   * The icon has a null description because the Text label that follows is what accessibility
   * services read. A description here would make them announce the action twice.
   */
  internal val `lambda$1366128877`: @Composable ((RowScope.() -> Unit)) = {
        Icon(
            imageVector = Icons.Rounded.Download,
            contentDescription = null,
        )
        Text(text = "下载")
    }

  internal val `lambda$-403342737`: @Composable ((RowScope.() -> Unit)) = {
        Text(text = "关闭")
    }

  internal val `lambda$-516797772`: @Composable (() -> Unit) = {
        Text(text = "文件属性")
    }

  internal val `lambda$794877644`: @Composable ((RowScope.() -> Unit)) = {
        Text(text = "删除")
    }

  internal val `lambda$-974593970`: @Composable ((RowScope.() -> Unit)) = {
        Text(text = "取消")
    }

  internal val `lambda$-1088049005`: @Composable ((() -> Unit)) = {
        Text(text = "删除云端文件？")
    }
}
