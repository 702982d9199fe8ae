/*
 * Sets SupportScreen on a plain ComponentActivity and checks two of its contact texts, then that
 * tapping the mail address shows the copied notice and puts the same address on the system
 * clipboard.
 */
package com.synonix.app.ui

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.synonix.app.ComposeDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportScreenTest {
    @Test
    fun showsTheContactsAndCopiesTheMailAddress() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SupportScreen {} }
        val ui = ComposeDriver(activity)
        assertTrue(ui.hasText("服务公众号") && ui.hasText("工作日 9:00 - 18:00，紧急问题 7×24"))
        ui.onNodeWithText("support@mail.example").performClick()
        ui.waitUntil { ui.hasText("邮箱地址已复制") }
        // The address is read back from item 0 of the clipboard's primary clip.
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("support@mail.example", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
