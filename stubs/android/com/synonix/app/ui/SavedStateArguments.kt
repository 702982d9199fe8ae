/*
 * Stand-in for android.os.Bundle.getString on a back-stack entry's arguments: on Android they are
 * a Bundle; the desktop navigation library used here hands a SavedState instead.
 */
package com.synonix.app.ui

import androidx.savedstate.SavedState
import androidx.savedstate.read

internal fun SavedState.getString(key: String): String? = read { getStringOrNull(key) }
