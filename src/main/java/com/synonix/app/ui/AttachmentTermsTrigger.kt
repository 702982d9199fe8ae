/*
 * Holds one app-wide Compose state flag, false at start, so readers recompose whenever it is set.
 */
package com.synonix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AttachmentTermsTrigger { var open by mutableStateOf(false) }
