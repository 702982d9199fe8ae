/*
 * Holds fixed Compose UI fragments (button labels, dialog titles and toolbar icons) as lambda
 * values in one object. Because each is an object-level val, it is created once and the same
 * instance is reused on every recomposition. Button contents take a RowScope receiver so they fit
 * button slots, while titles and icons are plain composables. No state is shared and no call order
 * is required: each value simply emits Text or Icon when invoked inside a composition.
 */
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
  internal val enableButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "启用")
    }

  /**
   * Shows the same label as cancelButtonText and cancelDeleteButtonText, but each is a separate
   * instance, so editing one leaves the others unchanged.
   */
  internal val cancelEnableButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "取消")
    }

  /**
   * Uses a plain () -> Unit type rather than a RowScope receiver, so it fits a title slot rather
   * than button content.
   */
  internal val enableDriveTitle: @Composable (() -> Unit) = {
        Text(text = "是否启用 ZJRawCloud？")
    }

  internal val cancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "取消")
    }

  /**
   * Differs from backIcon only in its accessibility description, which names the drive as the
   * place to return to.
   */
  internal val backToDriveIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回云盘",
        )
    }

  internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回",
        )
    }

  /**
   * Same content as the previous lambda but a separate instance, so the two are distinct
   * objects.
   */
  internal val driveBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回",
        )
    }

  /**
   * These icons show no text, so their contentDescription is what screen readers announce.
   */
  internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "刷新云存储",
        )
    }

  internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Settings,
            contentDescription = "云盘设置",
        )
    }

  /**
   * The description is null because the Text that follows already labels the button; the row
   * places the icon before the text.
   */
  internal val downloadButtonContent: @Composable ((RowScope.() -> Unit)) = {
        Icon(
            imageVector = Icons.Rounded.Download,
            contentDescription = null,
        )
        Text(text = "下载")
    }

  internal val closeButtonText: @Composable ((RowScope.() -> Unit)) = {
        Text(text = "关闭")
    }

  internal val filePropertiesTitle: @Composable (() -> Unit) = {
        Text(text = "文件属性")
    }

  internal val deleteButtonText: @Composable ((RowScope.() -> Unit)) = {
        Text(text = "删除")
    }

  internal val cancelDeleteButtonText: @Composable ((RowScope.() -> Unit)) = {
        Text(text = "取消")
    }

  internal val deleteFileTitle: @Composable ((() -> Unit)) = {
        Text(text = "删除云端文件？")
    }
}
