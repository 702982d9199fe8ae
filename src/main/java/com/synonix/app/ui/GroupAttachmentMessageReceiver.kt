package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Bundles these arguments so receive can be passed on as a plain () -> Unit callback; the last
 * argument is always false here.
 */
private class GroupAttachmentMessageReceiver(private val scope: CoroutineScope, private val context: Context, private val account: String, private val token: String, private val data: JSONObject, private val save: ManagedActivityResultLauncher<String, Uri?>, private val received: MutableState<String?>, private val error: MutableState<String?>) : () -> Unit { override fun invoke() = receive(scope, context, account, token, data, save, received, error, false) }
