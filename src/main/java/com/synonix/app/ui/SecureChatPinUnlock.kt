/*
 * Runs one attempt on a secure chat's lock screen in one of three modes. With no stored record it
 * sets up a PIN; with the resetting flag it replaces the PIN; otherwise it checks the PIN or
 * recovery answer. Compose state objects carry the input in and return mode flags and error text.
 * Record work runs on the IO dispatcher, and the failure count and cooldown live in the record's
 * JSON.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 设置、重置或验证会话密码，失败次数达到上限时按设置清除本机副本
internal suspend fun secureChatPinUnlock(
    busy: MutableState<Boolean>, error: MutableState<String>, onUnlocked: () -> Unit, onErase: suspend (Boolean) -> Unit,
    row: MutableState<JSONObject?>, pin: MutableState<String>, repeat: MutableState<String>, question: MutableState<String>,
    answer: MutableState<String>, erase: MutableState<Boolean>, limit: MutableIntState, cloudErase: MutableState<Boolean>,
    context: Context, account: String, conv: String, resetting: MutableState<Boolean>, recovery: MutableState<Boolean>
) {
    // The busy flag spans the whole attempt and is cleared at the end, whether it succeeded or
    // failed.
    busy.value = true
    error.value = ""
    try {
        if (row.value == null) {
            if (pin.value != repeat.value) throw IllegalStateException("两次密码不一致")
            val secureRow = withContext(Dispatchers.IO) { createSecureChatRecord(pin.value, question.value, answer.value, erase.value, limit.intValue, cloudErase.value) }
            withContext(Dispatchers.IO) { saveSecureChatRecord(context, account, conv, secureRow) }
            onUnlocked()
        } else if (resetting.value) {
            if (pin.value != repeat.value || !Regex("[0-9]{6}").matches(pin.value)) throw IllegalStateException("请输入两次一致的6位数字密码")
            withContext(Dispatchers.IO) { resetSecureChatPin(context, account, conv, row.value, pin.value) }
            onUnlocked()
        } else {
            val secureRow = row.value!!
            // This rounds the remaining milliseconds up to whole seconds. For example, 1500 ms
            // left gives (1500+999)/1000 = 2. A cooldown that has passed gives zero or less, so no
            // wait is shown.
            val cooldown = (secureRow.optLong("cooldown") - System.currentTimeMillis() + 999) / 1000
            if (cooldown > 0) throw IllegalStateException("请等待${cooldown}秒后再试")
            if (!recovery.value && !Regex("[0-9]{6}").matches(pin.value)) throw IllegalStateException("请输入6位数字密码")
            // In recovery mode the answer is checked instead of the PIN, so the six-digit rule is
            // skipped.
            val sourceText = if (recovery.value) answer.value else pin.value
            if (sourceText.isBlank()) throw IllegalStateException("请输入答案")
            val match = withContext(Dispatchers.IO) { checkSecureChatAccepted(secureRow, recovery.value, answer.value, pin.value) }
            if (match) {
                secureRow.put("failures", 0).put("cooldown", 0)
                withContext(Dispatchers.IO) { saveSecureChatRecord(context, account, conv, secureRow) }
                // A correct recovery answer switches to reset mode instead of unlocking. The next
                // call then takes the reset branch with cleared fields.
                if (recovery.value) { resetting.value = true; pin.value = ""; repeat.value = ""; answer.value = "" }
                else onUnlocked()
            } else {
                val failures = secureRow.optInt("failures") + 1
                secureRow.put("failures", failures)
                // The fifth failure and each later one start a new 30-second cooldown.
                if (failures >= 5) secureRow.put("cooldown", System.currentTimeMillis() + 30000)
                withContext(Dispatchers.IO) { saveSecureChatRecord(context, account, conv, secureRow) }
                val protectionCount = secureRow.optInt("limit")
                // A limit of 0 turns erasing off. With a limit of 3, the erase happens on the
                // third failure, before any cooldown.
                if (protectionCount > 0 && failures >= protectionCount) {
                    val cloudErase = secureRow.optBoolean("cloudErase")
                    onErase(cloudErase)
                    // Clearing the row sends the next call into the setup branch.
                    row.value = null; pin.value = ""; repeat.value = ""; answer.value = ""; question.value = ""
                    recovery.value = false; resetting.value = false
                    error.value = "已按设置清除此会话的本机副本，请重新设置密码"
                } else {
                    error.value = if (failures >= 5) "验证失败，请30秒后再试" else "验证失败，请重试"
                }
            }
        }
    } catch (throwable: Throwable) {
        // Each validation message thrown above becomes the displayed error.
        error.value = throwable.message ?: "验证失败"
    }
    busy.value = false
}
