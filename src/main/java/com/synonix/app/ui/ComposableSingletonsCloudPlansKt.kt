package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the cloud plans screen.
 */
internal object `ComposableSingletons$CloudPlansKt` {

    /**
     * Content of a TextButton.
     */
    internal val `lambda$-50017768`: @Composable RowScope.() -> Unit = {
        Text("联系支持")
    }

    /**
     * Content of a TextButton.
     */
    internal val `lambda$-1707126025`: @Composable RowScope.() -> Unit = {
        Text("刷新")
    }

    /**
     * Content of a TextButton.
     */
    internal val `lambda$1373952065`: @Composable RowScope.() -> Unit = {
        Text("提交申请")
    }

    /**
     * Content of a TextButton.
     */
    internal val `lambda$281316863`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Takes no RowScope receiver, unlike the button contents above, so it fits any plain
     * composable slot.
     */
    internal val `lambda$-352299046`: @Composable () -> Unit = {
        Text("申请50 GB套餐")
    }

    /**
     * This text tells the user that submitting a request neither charges nor adds storage, and
     * that one month starts only after payment is confirmed.
     */
    internal val `lambda$1248867001`: @Composable () -> Unit = {
        Text("费用为每月6元。请联系支持获取付款方式，后台确认收款后开通一个月；提交申请不会立即收费或增加容量。")
    }
}
