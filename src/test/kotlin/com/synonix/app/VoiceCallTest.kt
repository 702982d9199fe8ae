/*
 * Tests voice calls, playing the call engine page by calling the NativeCall bridge object
 * directly: setup returns the page's launch data, and state pushes call states into the activity.
 * abeCallsBea opens the call screen as abe and places the call on the server. ringBea stores bea's
 * session on the phone and starts the alerts, which post incoming-call notification 702. The tests
 * then follow answering, muting, the speaker, hanging up and rejecting. Each of these is checked
 * through the JavaScript the activity runs, the audio mode, the foreground call service and the
 * server's call state. VoiceCalls.activeId and the alerts are global, so stop resets both after
 * every test.
 */
package com.synonix.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.webkit.WebView
import androidx.compose.runtime.State
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.synonix.app.data.LiveApi
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.signUp
import com.synonix.server.ChatServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Voice calls between abe (calling) and bea (called); the tests play the call engine page through its NativeCall bridge. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    private lateinit var server: ChatServer
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Hold the session tokens returned by signUp, which are used as the tokens for live API calls.
     */
    private var abe = ""
    private var bea = ""

    @Before fun start() {
        server = ChatServer().use()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() {
        VoiceCallAlerts.stop()
        // activeId is shared by every call screen, so it is cleared to keep one test's call from
        // blocking the next.
        VoiceCalls.activeId = ""
        server.close()
    }

    /** The activity's call engine WebView, once it has made one. */
    private val VoiceCallActivity.web: WebView?
        get() = javaClass.getDeclaredField("web\$delegate").run { isAccessible = true; (get(this@web) as State<*>).value as WebView? }

    /**
     * The bridge is found by its JavaScript interface name NativeCall on the shadowed WebView.
     */
    private fun page(activity: VoiceCallActivity) = shadowOf(activity.web).getJavascriptInterface("NativeCall") as VoiceCallJsBridge

    /** Runs the main looper until condition holds, while IO work goes on. */
    private fun eventually(condition: () -> Boolean) {
        // Uses a 10-second limit; the looper is idled every 20 ms so notifications posted from
        // background work can appear.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(condition())
    }

    /** Saves bea's session on this phone and starts the incoming-call alerts; returns notification 702 once posted. */
    private fun ringBea() = runBlocking {
        // With bea's token saved, the alerts run as bea and pick up calls addressed to her.
        PrefsRepository(app).saveToken(bea, """{"account":"bea"}""")
        VoiceCallAlerts.start(app)
        eventually { notifications.getNotification(702) != null }
        notifications.getNotification(702)
    }

    /** abe calls bea with VoiceCalls.open, as the group tools do; the page places the call on the server. */
    private fun abeCallsBea(): Triple<VoiceCallActivity, ComposeDriver, String> {
        bea = signUp("bea")
        abe = signUp("abe")
        VoiceCalls.open(app, "bea", "bea 昵称")
        // VoiceCalls.open only starts an intent, so the activity is built from the intent the
        // application recorded.
        val activity = Robolectric.buildActivity(VoiceCallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val ui = ComposeDriver(activity)
        ui.waitUntil { activity.web != null }
        val setup = JSONObject(page(activity).setup())
        assertEquals("bea", setup.getString("peer"))
        assertEquals(abe, setup.getString("token"))
        // The test places the call on the server itself, as the page would after setup.
        val call = runBlocking { LiveApi.request("webrtc/calls", abe, JSONObject().put("peer", setup.getString("peer"))) }
        return Triple(activity, ui, call.getString("id"))
    }

    @Test
    fun startingACallLoadsTheEngineAndRingsTheCallee() {
        val (activity, ui, _) = abeCallsBea()
        assertEquals("${server.url}/call-engine", shadowOf(activity.web).lastLoadedUrl)
        assertEquals(server.url, JSONObject(page(activity).setup()).getString("origin"))
        assertTrue(ui.hasText("bea 昵称"))
        // The notification title carries the caller's display name, which shows the alert found
        // abe's call.
        assertEquals("abe 昵称 的语音来电", ringBea().extras.getString("android.title"))
    }

    @Test
    fun answeringFromTheNotificationConnectsMutesAndHangsUp() {
        abe = signUp("abe")
        bea = signUp("bea")
        val id = runBlocking { LiveApi.request("webrtc/calls", abe, JSONObject().put("peer", "bea")) }.getString("id")
        val ringing = ringBea()
        // The activity is built from the notification's own content intent, the same path as
        // tapping the notification.
        val open = shadowOf(ringing.contentIntent).savedIntent
        val controller = Robolectric.buildActivity(VoiceCallActivity::class.java, open).setup()
        val activity = controller.get()
        val ui = ComposeDriver(activity)
        ui.waitUntil { activity.web != null }
        val page = page(activity)
        assertEquals(id, JSONObject(page.setup()).getString("callId"))
        // Moving the page to incoming is what brings up the answer button.
        page.state("incoming", id, "邀请你语音通话")
        ui.onNodeWithText("接听").performClick()
        assertEquals("window.zjCall.accept()", shadowOf(activity.web).lastEvaluatedJavascript)
        runBlocking { LiveApi.request("webrtc/calls", bea, JSONObject().put("id", id).put("action", "accept")) }
        page.state("active", id, "通话中")
        // Moving connectedAt back 65 seconds and advancing the clock one second makes the timer
        // show 1 minute 5 seconds, or 06 if the extra second has already been counted.
        activity.connectedAt -= 65_000
        ui.clock.advanceTimeBy(1_000)
        ui.waitUntil { ui.hasText("01:05") || ui.hasText("01:06") }
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, activity.audio.mode)
        val started = shadowOf(app).nextStartedService
        // The service is started from the intent the activity sent, and it has to show call
        // notification 701 in the foreground.
        val service = Robolectric.buildService(VoiceCallService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(701, shadowOf(service).lastForegroundNotificationId)

        ui.onNodeWithText("静音").performClick()
        assertEquals("window.zjCall.mute(true)", shadowOf(activity.web).lastEvaluatedJavascript)
        // This button shows the earpiece label while the earpiece is in use; tapping it switches
        // to the speaker, and the label changes to speaker.
        ui.onNodeWithText("听筒").performClick()
        ui.waitForIdle()
        assertTrue(ui.hasText("已静音") && ui.hasText("扬声器") && activity.audio.isSpeakerphoneOn)

        ui.onNodeWithText("挂断").performClick()
        // The hangup script is guarded, so it does nothing if the page has not defined its call
        // object.
        assertEquals("window.zjCall && window.zjCall.hangup()", shadowOf(activity.web).lastEvaluatedJavascript)
        // Hanging up stops the call service and puts the audio mode back to normal.
        assertEquals(VoiceCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(AudioManager.MODE_NORMAL, activity.audio.mode)
        ui.onNodeWithText("返回聊天").performClick()
        assertTrue(activity.isFinishing)
        controller.destroy()
        // Destroying the screen ends the call on the server, which happens asynchronously, hence
        // the wait.
        eventually { server.voiceRoutes.calls.single().state == "ended" }
    }

    @Test
    fun rejectingFromTheNotificationEndsTheCallForTheCaller() {
        val (activity, ui, id) = abeCallsBea()
        val ringing = ringBea()
        page(activity).state("connecting", id, "正在呼叫…")
        // The reject action's pending intent is sent directly, as if the button in the
        // notification were tapped.
        ringing.actions.first { it.title == "拒接" }.actionIntent.send()
        ui.waitUntil { notifications.getNotification(702) == null }
        // The caller's call list on the server must show the call as rejected.
        val seen = runBlocking { LiveApi.request("webrtc/calls", abe) }.getJSONArray("calls").getJSONObject(0)
        assertEquals("rejected", seen.getString("state"))
        page(activity).state("ended", id, "对方已拒接")
        ui.waitForIdle()
        assertTrue(ui.hasText("对方已拒接") && ui.hasText("返回聊天"))
        assertEquals(VoiceCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // After a rejected call the service is stopped and the active call id is cleared.
        assertEquals("", VoiceCalls.activeId)
    }

    @Test
    fun openingAnotherCallWhileOneRunsLeavesTheRunningCallAlone() {
        VoiceCalls.activeId = "running"
        // Another call is running, so a screen for a different call id has to finish at once.
        val controller = Robolectric.buildActivity(VoiceCallActivity::class.java, Intent().putExtra("callId", "other")).setup()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        assertEquals("running", VoiceCalls.activeId)
        // No service stop may be recorded, which shows that the running call was left alone.
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun notReadyShowsTheServersReasonAndLoadsNothing() {
        // With the voice routes not ready, the screen must show the server's reason and create no
        // WebView.
        server.voiceRoutes.ready = false
        signUp("abe")
        val activity = Robolectric.buildActivity(VoiceCallActivity::class.java, Intent().putExtra("peer", "bea")).setup().get()
        val ui = ComposeDriver(activity)
        ui.waitUntil { ui.hasText(server.voiceRoutes.reason) }
        assertNull(activity.web)
    }
}
