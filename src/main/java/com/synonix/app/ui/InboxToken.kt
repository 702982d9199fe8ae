package com.synonix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synonix.app.data.PrefsRepository

/** The saved session token for pages that have no repository passed in; blank until it loads or when signed out. */
@Composable
fun inboxToken(): String {
    val context = LocalContext.current
    val token by remember(context) { PrefsRepository(context.applicationContext).token }.collectAsStateWithLifecycle("")
    return token
}
