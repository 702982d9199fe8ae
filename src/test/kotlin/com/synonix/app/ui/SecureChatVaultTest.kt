/*
 * Calls secureChatPinUnlock directly, one call per press of the confirm button, with the lock
 * screen's state held in mutableStateOf fields, so the PIN rules are checked without composing a
 * screen. The unlock and erase callbacks are counted, and reopen() reloads the stored record as a
 * returning screen would. One test walks first setup, a wrong and a right PIN, recovery by answer,
 * a new PIN and erasure, each step relying on the state the one before left.
 */
package com.synonix.app.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureChatVaultTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Null before the first submit, so that submit sets up the PIN and answer instead of checking
     * them.
     */
    private val row = mutableStateOf<JSONObject?>(null)
    private val pin = mutableStateOf(""); private val repeat = mutableStateOf("")
    private val question = mutableStateOf("城市"); private val answer = mutableStateOf("")
    private val recovery = mutableStateOf(false); private val resetting = mutableStateOf(false)
    private val error = mutableStateOf("")
    /**
     * Counts unlock callbacks; erased holds the cloud flag of each erase call.
     */
    private var unlocked = 0
    private val erased = mutableListOf<Boolean>()

    /** One press of the lock screen's confirm button with the given PIN (typed twice) or answer. */
    private fun submit(code: String = "", reply: String = "") = runBlocking {
        // Both PIN fields get the same code, so setup and reset see matching entries.
        pin.value = code; repeat.value = code; answer.value = reply
        // With 3 in the int state, the three wrong PINs at the end of the test are the ones that
        // trigger erasure.
        secureChatPinUnlock(
            mutableStateOf(false), error, { unlocked++ }, { cloud -> erased += cloud; SecureChatVault.forget(context, "me", "c1") },
            row, pin, repeat, question, answer, mutableStateOf(true), mutableIntStateOf(3), mutableStateOf(true),
            context, "me", "c1", resetting, recovery,
        )
    }

    /** Leaving and coming back: the screen reads the stored record again. */
    private fun reopen() { row.value = readSecureChatPin(context, "me", "c1"); resetting.value = false; recovery.value = false }

    @Test fun pinIsCheckedResetByTheAnswerAndTheLimitErases() {
        submit("123456", "上海")
        assertEquals(1, unlocked)
        // Every value in the vault's preferences, joined together, must contain neither the PIN
        // nor the answer in plain form.
        val stored = context.getSharedPreferences("secure_chat_vault", 0).all.values.joinToString()
        assertFalse(stored.contains("123456") || stored.contains("上海"))
        assertTrue(SecureChatVault.protected(context, "me", "c1"))

        reopen(); submit("654321")
        assertEquals("验证失败，请重试", error.value)
        assertEquals(1, readSecureChatPin(context, "me", "c1")!!.optInt("failures"))
        submit("123456")
        assertEquals(2, unlocked)
        assertEquals(0, readSecureChatPin(context, "me", "c1")!!.optInt("failures"))

        // A wrong answer fails; the right one sets resetting, and the next submit stores 111111
        // and unlocks.
        reopen(); recovery.value = true; submit(reply = "北京")
        assertEquals("验证失败，请重试", error.value)
        submit(reply = "上海")
        assertTrue(resetting.value)
        submit("111111")
        assertEquals(3, unlocked)
        // After the reset the old PIN fails and the new one unlocks, bringing failures back to 0
        // before the erase step.
        reopen(); submit("123456"); submit("111111")
        assertEquals(4, unlocked)

        // Three wrong PINs counted from 0 call the erase callback once with true, clear row,
        // remove the record and leave a non-blank cutoff.
        repeat(3) { submit("000000") }
        assertEquals(listOf(true), erased)
        assertNull(row.value)
        assertFalse(SecureChatVault.protected(context, "me", "c1"))
        assertTrue(SecureChatVault.cutoff(context, "me", "c1").isNotBlank())
    }
}
