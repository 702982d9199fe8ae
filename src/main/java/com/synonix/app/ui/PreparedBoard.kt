package com.synonix.app.ui

/** 已准备好的背景图字节及其明暗和尺寸。 */
data class PreparedBoard(val bytes: ByteArray, val dark: Boolean, val width: Int, val height: Int)
