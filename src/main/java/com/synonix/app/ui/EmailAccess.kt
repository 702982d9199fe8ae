/*
 * Shows a dialog where the user asks for an emailed six-digit code and then either logs in or
 * resets the password, depending on reset. The form fields and the busy, status and done flags
 * live in remembered Compose state. send and submit launch coroutines on the composition's scope,
 * post JSON to the auth endpoints through liveApiRequest, and write the result into status. A
 * login success passes the server response to onAuthenticated.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * reset chooses between the reset flow and the login flow, and onSupport is offered only in reset
 * mode.
 */
@Composable
internal fun EmailAccessDialog(
    reset: Boolean,
    loginMode: String,
    onDismiss: () -> Unit,
    onSupport: () -> Unit,
    onAuthenticated: suspend (JSONObject) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // While busy is true, every input, the dismiss button and the outside-tap dismissal are
    // disabled, so the dialog cannot close mid-request.
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // done is set only after a successful reset, and from then on it keeps both send and confirm
    // disabled.
    var done by remember { mutableStateOf(false) }
    fun send() {
        scope.launch {
            busy = true
            // Any exception, including a failed request, is caught and its message is shown as
            // status, with a fixed fallback when the message is null. busy is cleared afterwards
            // in either case.
            runCatching {
                // The email is trimmed here just as in submit, so spaces typed around the address
                // are never sent.
                val result = liveApiRequest("auth/email/send", "", JSONObject().put("email", email.trim()).put("purpose", if (reset) "reset" else "login"))
                status = result.optString("message")
            }.onFailure { status = it.message ?: "发送失败" }
            busy = false
        }
    }
    fun submit() {
        scope.launch {
            busy = true
            runCatching {
                val normalizedEmail = email.trim()
                val body = JSONObject()
                    .put("email", normalizedEmail)
                    .put("code", code)
                    .put("purpose", if (reset) "reset" else "login")
                if (reset) {
                    body.put("password", password)
                    liveApiRequest("auth/email/reset", "", body)
                    status = "密码已重置，请关闭此窗口并用新密码登录"
                    done = true
                    // The secrets and the code are cleared only after the reset request returns
                    // without throwing, so a failed attempt keeps the entered values for a retry.
                    password = ""
                    confirm = ""
                    code = ""
                } else {
                    // DeviceIdentity is looked up by name at runtime
                    val identityClass = Class.forName("com.synonix.app.data.DeviceIdentity")
                    // info is invoked on the Kotlin object's INSTANCE with the application
                    // context, and its result goes into the body as device alongside loginMode.
                    val info = identityClass.getMethod("info", Context::class.java)
                    val instance = identityClass.getField("INSTANCE").get(null)
                    body.put("device", info.invoke(instance, context.applicationContext)).put("loginMode", loginMode)
                    val response = liveApiRequest("auth/email/login", "", body)
                    // This call runs inside runCatching, so an exception thrown by onAuthenticated
                    // also appears as status rather than crashing.
                    onAuthenticated(response)
                }
            }.onFailure { status = it.message ?: "操作失败，请重试" }
            busy = false
        }
    }
    // Submit is enabled only when the dialog is neither busy nor done, the code has exactly six
    // characters, and the email contains @. In reset mode the password must also have at least 8
    // characters and equal the confirmation, so a 7-character password keeps it disabled.
    AlertDialog(onDismissRequest = { if (!busy) onDismiss() }, title = { Text(if (reset) "找回密码" else "邮箱验证码登录") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("验证码发送到注册邮箱，5 分钟内有效。每 120 秒可申请一次，10 分钟内申请 3 次后暂停 30 分钟。", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("邮箱") }, enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The field rejects any edit that adds a non-digit or goes past six characters, so code
        // always holds zero to six digits.
        OutlinedTextField(value = code, onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) code = it }, label = { Text("六位验证码") }, enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Sending checks only the email, not the code or password fields.
        TextButton(onClick = ::send, enabled = !busy && !done && email.contains('@')) { Text("发送验证码") }
        if (reset) {
            OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("新密码") }, visualTransformation = PasswordVisualTransformation(), enabled = !busy, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = confirm, onValueChange = { confirm = it }, label = { Text("确认密码") }, visualTransformation = PasswordVisualTransformation(), enabled = !busy, modifier = Modifier.fillMaxWidth())
        }
        if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
        if (reset) TextButton(onClick = onSupport, enabled = !busy) { Text("联系客服") }
    } }, confirmButton = { Button(enabled = !busy && !done && code.length == 6 && email.contains('@') && (!reset || password.length >= 8 && password == confirm), onClick = ::submit) { Text(if (busy) "处理中" else if (reset) "重置密码" else "登录") } }, dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("取消") } })
}
