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
    internal val contactSupportButtonText: @Composable RowScope.() -> Unit = {
        Text("联系支持")
    }

    /**
     * Content of a TextButton.
     */
    internal val refreshButtonText: @Composable RowScope.() -> Unit = {
        Text("刷新")
    }

    /**
     * Content of a TextButton.
     */
    internal val submitRequestButtonText: @Composable RowScope.() -> Unit = {
        Text("提交申请")
    }

    /**
     * Content of a TextButton.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Takes no RowScope receiver, unlike the button contents above, so it fits any plain
     * composable slot.
     */
    internal val requestPlanTitle: @Composable () -> Unit = {
        Text("申请50 GB套餐")
    }

    /**
     * This text tells the user that submitting a request neither charges nor adds storage, and
     * that one month starts only after payment is confirmed.
     */
    internal val requestPlanMessage: @Composable () -> Unit = {
        Text("费用为每月6元。请联系支持获取付款方式，后台确认收款后开通一个月；提交申请不会立即收费或增加容量。")
    }
}
