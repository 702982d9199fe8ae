/*
 * Pairs an avatar payload string with an optional preview bitmap.
 */
package com.synonix.app.ui

import android.graphics.Bitmap

data class PreparedAvatar(val payload: String, val preview: Bitmap?)
