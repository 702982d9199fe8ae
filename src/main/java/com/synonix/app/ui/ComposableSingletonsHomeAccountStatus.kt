/*
 * Supplies an empty composable for account status slots that show nothing.
 */
package com.synonix.app.ui

import androidx.compose.runtime.Composable

internal val emptyAccountStatusContent: @Composable () -> Unit = {  }
