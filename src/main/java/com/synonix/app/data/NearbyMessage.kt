package com.synonix.app.data

import java.io.File

// 附近聊天消息，可附带本地文件。
data class NearbyMessage(
    val id: String,
    val mine: Boolean,
    val text: String,
    val file: File? = null,
    val acked: Boolean = false
)
