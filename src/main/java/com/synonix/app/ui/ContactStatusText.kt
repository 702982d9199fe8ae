package com.synonix.app.ui

/** The status line under a contact's name: blocked first, then presence. */
internal fun contactStatusText(blocked: Boolean, online: Boolean): String = when {
    blocked -> "已拉黑"
    online -> "在线"
    else -> "离线"
}
