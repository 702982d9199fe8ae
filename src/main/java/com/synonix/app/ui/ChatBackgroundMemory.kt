/*
 * Holds the current chat background bitmap as Compose state, so reading composables recompose when
 * it changes.
 */
package com.synonix.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 内存中保存当前的聊天背景图；作为 Compose 状态持有，更换后界面随之重组。
 */
object ChatBackgroundMemory {
  var bitmap: Bitmap? by mutableStateOf(null)
}
