/*
 * Shows a sign-out button that opens a confirmation dialog. Confirming launches a coroutine that
 * reads the stored token, sends an "auth/logout" request if there is one, clears stored
 * credentials and restarts MainActivity in a fresh task. PrefsRepository and MainActivity are
 * reached only by class name through reflection, so renaming them or their getToken and
 * clearCredentials methods fails at runtime, not at compile time. While busy is true, both buttons
 * are disabled and the dialog cannot be dismissed.
 */
package com.synonix.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AccountSignOutRow() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirming by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Empty means no failure, and the dialog then shows its default explanation; once set, the
    // message stays for later openings of the dialog.
    var error by remember { mutableStateOf("") }

    TextButton(
        onClick = {
            confirming = true
        }
    ) {
        Text("退出当前账号")
    }

    if (confirming) {
        AlertDialog(
            onDismissRequest = { if (!busy) confirming = false },
            title = { Text("确认退出") },
            text = { Text(error.ifBlank { "保留本机聊天副本和云端记录，退出后可登录其他账号。" }) },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        scope.launch {
                            busy = true
                            // An exception from the reflection, the token read, clearing
                            // credentials or starting the activity ends up in onFailure.
                            runCatching {
                                val prefsClass = Class.forName("com.synonix.app.data.PrefsRepository")
                                val prefs = prefsClass.getConstructor(Context::class.java).newInstance(context.applicationContext)
                                val tokenFlow = prefsClass.getMethod("getToken").invoke(prefs)
                                @Suppress("UNCHECKED_CAST")
                                val token = (tokenFlow as Flow<String>).first()
                                if (token.isNotBlank()) {
                                    // The inner runCatching ignores a failed logout request, so
                                    // local credentials are still cleared when the server cannot
                                    // be reached.
                                    runCatching { liveApiRequest("auth/logout", token, JSONObject()) }
                                }
                                // clearCredentials is a suspend function, so it is invoked with this coroutine's continuation
                                suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                                    prefsClass.getMethod("clearCredentials", Continuation::class.java).invoke(prefs, continuation)
                                }
                                // CLEAR_TASK with NEW_TASK drops the existing back stack, so Back
                                // cannot return to signed-in screens.
                                context.startActivity(Intent(context, Class.forName("com.synonix.app.MainActivity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            }.onFailure {
                                error = "退出失败，请重试"
                            }
                            // Runs after both success and failure, which re-enables the buttons.
                            busy = false
                        }
                    }
                ) { Text("确认退出") }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { confirming = false }) { Text("取消") }
            }
        )
    }
}
