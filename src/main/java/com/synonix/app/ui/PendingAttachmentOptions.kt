package com.synonix.app.ui

import androidx.compose.runtime.MutableState

/** 暂存待发送附件的选项。 */
internal object PendingAttachmentOptions { var original: Boolean = true; var expiry: String = "off"; var pending: MutableState<Any?>? = null }
