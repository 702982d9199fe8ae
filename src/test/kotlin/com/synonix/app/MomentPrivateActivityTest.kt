/*
 * Drives the moment private-message screen, opened with ann as its account extra, and checks the
 * five-text limit that holds until ann accepts. Each text sent from the screen must lower the
 * remaining count it shows by one. A sixth text sent over the live API with ben's token must be
 * refused, and ann must see ben's incoming request holding all five texts. Once ann accepts
 * through the API, the plain-text banner has to leave the screen.
 */
package com.synonix.app

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.synonix.app.data.LiveApi
import com.synonix.app.data.LiveFailure
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MomentPrivateActivityTest {
    private lateinit var server: ChatServer

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    @Test
    fun fiveTextsBeforeAcceptanceThenTheChatOpens() {
        val ann = signUp("ann")
        val ben = signUp("ben")
        val intent = Intent(RuntimeEnvironment.getApplication(), MomentPrivateActivity::class.java)
            .putExtra("account", "ann").putExtra("name", "安").putExtra("momentId", "m1")
        val ui = ComposeDriver(Robolectric.buildActivity(MomentPrivateActivity::class.java, intent).setup().get())
        ui.waitUntil { ui.hasText("对方确认前，最多发送5条纯文字；剩余 5 条。") }
        for (n in 1..5) {
            ui.onNode(hasSetTextAction()).performTextInput("你好$n")
            ui.onNodeWithText("发送私信").performClick()
            // The count shown comes from 5 - n, so the first send expects 4 remaining and the
            // fifth expects 0.
            ui.waitUntil { ui.hasText("对方确认前，最多发送5条纯文字；剩余 ${5 - n} 条。") }
        }
        val body = JSONObject().put("requestId", "r6").put("peer", "ann").put("message", JSONObject().put("content", "第六条"))
        // If the request succeeds, exceptionOrNull is null and the cast throws, so the test fails
        // instead of reading a status.
        val refused = runCatching { runBlocking { LiveApi.request("moment-private/send", ben, body) } }.exceptionOrNull() as LiveFailure
        assertEquals(403, refused.status)
        val incoming = runBlocking { LiveApi.request("moment-private?account=ben", ann) }.getJSONObject("request")
        // Pairing the two values lets one assertion check both the incoming flag and the count of
        // five messages.
        assertEquals(true to 5, incoming.getBoolean("incoming") to incoming.getJSONArray("messages").length())
        runBlocking { LiveApi.request("moment-private/accept", ann, JSONObject().put("account", "ben")) }
        // Acceptance happens only on the server, so the Compose clock is moved 10 seconds ahead to
        // let delayed work in the screen run before the wait.
        ui.clock.advanceTimeBy(10_000)
        ui.waitUntil { !ui.hasText("纯文字私信") }
    }
}
