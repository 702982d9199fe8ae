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
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, non-capturing composable lambdas used by the cloud storage screens.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$CloudStorageKt` {
  /**
   * The second argument false marks the lambda as untracked, since it captures nothing the runtime
   * would need to watch. Each integer key must stay unique within this object. The cast narrows
   * the returned lambda to the slot's function type, and the RowScope receiver goes unused.
   */
  internal val `lambda$187309072`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(187309072, false,
    @Composable { _: RowScope ->
        Text(text = "启用")
    }) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-1944041650`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1944041650, false,
    @Composable { _: RowScope ->
        Text(text = "取消")
    }) as @Composable (RowScope.() -> Unit)

  /**
   * Title slots take no receiver, unlike the button contents, which receive RowScope.
   */
  internal val `lambda$-986016023`: @Composable (() -> Unit) = composableLambdaInstance(-986016023, false,
    @Composable {
        Text(text = "是否启用 ZJRawCloud？")
    }) as @Composable (() -> Unit)

  internal val `lambda$-1953426289`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1953426289, false,
    @Composable { _: RowScope ->
        Text(text = "取消")
    }) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-148922955`: @Composable (() -> Unit) = composableLambdaInstance(-148922955, false,
    @Composable {
        // This back icon names its destination, unlike the plain back icons below, so screen
        // readers can tell the two back actions apart.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回云盘",
        )
    }) as @Composable (() -> Unit)

  internal val `lambda$-720174188`: @Composable (() -> Unit) = composableLambdaInstance(-720174188, false,
    @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回",
        )
    }) as @Composable (() -> Unit)

  /**
   * Same content as the previous lambda but a separate keyed instance, so the two are distinct
   * objects.
   */
  internal val `lambda$-152876824`: @Composable () -> Unit = composableLambdaInstance(-152876824, false,
    @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回",
        )
    }) as @Composable () -> Unit

  internal val `lambda$812767775`: @Composable () -> Unit = composableLambdaInstance(812767775, false,
    @Composable {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "刷新云存储",
        )
    }) as @Composable () -> Unit

  internal val `lambda$2031047392`: @Composable () -> Unit = composableLambdaInstance(2031047392, false,
    @Composable {
        Icon(
            imageVector = Icons.Rounded.Settings,
            contentDescription = "云盘设置",
        )
    }) as @Composable () -> Unit

  /**
   * The icon has a null description because the Text label that follows is what accessibility
   * services read. A description here would make them announce the action twice.
   */
  internal val `lambda$1366128877`: @Composable ((RowScope.() -> Unit)) = composableLambdaInstance(1366128877, false,
    @Composable { _: RowScope ->
        Icon(
            imageVector = Icons.Rounded.Download,
            contentDescription = null,
        )
        Text(text = "下载")
    }) as @Composable ((RowScope.() -> Unit))

  internal val `lambda$-403342737`: @Composable ((RowScope.() -> Unit)) = composableLambdaInstance(-403342737, false,
    @Composable { _: RowScope ->
        Text(text = "关闭")
    }) as @Composable ((RowScope.() -> Unit))

  internal val `lambda$-516797772`: @Composable (() -> Unit) = composableLambdaInstance(-516797772, false,
    @Composable {
        Text(text = "文件属性")
    }) as @Composable (() -> Unit)

  internal val `lambda$794877644`: @Composable ((RowScope.() -> Unit)) = composableLambdaInstance(794877644, false,
    @Composable { _: RowScope ->
        Text(text = "删除")
    }) as @Composable ((RowScope.() -> Unit))

  internal val `lambda$-974593970`: @Composable ((RowScope.() -> Unit)) = composableLambdaInstance(-974593970, false,
    @Composable { _: RowScope ->
        Text(text = "取消")
    }) as @Composable ((RowScope.() -> Unit))

  internal val `lambda$-1088049005`: @Composable ((() -> Unit)) = composableLambdaInstance(-1088049005, false,
    @Composable {
        Text(text = "删除云端文件？")
    }) as @Composable ((() -> Unit))
}
