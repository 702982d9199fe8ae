/*
 * Shows a modal notice for an account whose cached email status marks it restricted. The status
 * for a token is fetched once per token and cached in EmailDeadlineMemory, which accountIsReadOnly
 * and each dialog branch read. The notice stays until the user acknowledges it in
 * VerificationChoices. A ban reason changes its title, its body and which buttons appear.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Returns false when no status is cached for the token, because each optBoolean call is skipped
 * and null never equals true.
 */
fun accountIsReadOnly(token: String): Boolean {
    val status = EmailDeadlineMemory.states[token]
    return status?.optBoolean("restrictionsActive") == true ||
            status?.optBoolean("readOnly") == true
}

/** 账号处于只读状态且用户尚未确认时，显示不可通过返回键或点击外部关闭的提示框。 */
@Composable
internal fun AccountVerificationGate(token: String) {
    EmailSecondFactorGate(token)
    // This is keyed on token, so the verification row is hidden again when the account changes.
    val showVerification = remember(token) { mutableStateOf(false) }
    LaunchedEffect(token) {
        // A blank token sends no request, and a failed request is dropped, so any earlier cached
        // status stays in place.
        if (token.isBlank()) return@LaunchedEffect
        runCatching { liveApiFreshRequest("email/status", token) }
            .onSuccess { EmailDeadlineMemory.states[token] = it }
    }
    // Once a token is acknowledged, the dialog is not shown for it while that entry stays true,
    // even if the account is still read-only.
    if (accountIsReadOnly(token) && VerificationChoices.acknowledged[token] != true) {
        // The empty onDismissRequest and the dialog properties make the acknowledge button the
        // only way to close the dialog.
        AlertDialog(
            onDismissRequest = {},
            title = {
                Text(
                    if (EmailDeadlineMemory.states[token]?.optString("readOnlyReason") == "ban")
                        "账号只读模式"
                    else
                        "请认证邮箱"
                )
            },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // For a ban the reason is appended, and it falls back to an empty string when
                    // no status is cached.
                    Text(
                        if (EmailDeadlineMemory.states[token]?.optString("readOnlyReason") == "ban")
                            "账号已封禁，仅允许查看聊天、下载已有数据。原因：" +
                                    (EmailDeadlineMemory.states[token]?.optString("banReason") ?: "")
                        else
                            "邮箱已超过14天未认证，旧登录凭证已失效。认证邮箱后恢复正常功能；暂不认证只能在1台设备上下载已有云端数据、查看历史副本。"
                    )
                    if (showVerification.value) EmailVerificationRow()
                }
            },
            confirmButton = {
                if (EmailDeadlineMemory.states[token]?.optString("readOnlyReason") != "ban") {
                    // This only reveals the verification row in the body and leaves the dialog
                    // open.
                    TextButton(onClick = { showVerification.value = true }) { Text("认证邮箱") }
                }
            },
            dismissButton = {
                TextButton(onClick = { VerificationChoices.acknowledged[token] = true }) { Text("我知道了") }
            },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    }
}
