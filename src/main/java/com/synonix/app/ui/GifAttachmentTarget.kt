/*
 * Process-wide singleton holding three nullable Compose state slots, each null until assigned.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState

internal object GifAttachmentTarget {
    var pending: MutableState<Any?>? = null
    var download: MutableState<Any?>? = null
    var approved: MutableState<Any?>? = null
}
