/*
 * Runs IntercomActivity on screen as the channel host against a second IntercomEngine in the same
 * JVM that acts as the joining phone, both over FakeLan. Robolectric's audio shadows stand in for
 * the devices. The joiner's microphone yields buffers filled with byte 7, and a listener on
 * AudioTrack output sets a flag once such a buffer is played. Both tests share one scenario:
 * create, join, match codes, confirm on both sides, talk and release. They differ only in the
 * lifecycle steps run after confirmation.
 */
package com.synonix.app.nearby

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.synonix.app.ComposeDriver
import com.synonix.app.data.IntercomEngine
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class IntercomActivityTest {
    @Test
    fun bothPhonesConfirmAndTheOtherSidesTalkReachesTheSpeaker() = talkOverAConfirmedChannel {}

    @Test
    fun aConfirmedChannelStillCarriesTalkAfterTheScreenStopsAndComesBack() = talkOverAConfirmedChannel { it.pause().stop().restart().resume() }

    /** Creates a channel on the screen, joins it from the other phone, confirms on both, runs [between], then the other phone talks. */
    private fun talkOverAConfirmedChannel(between: (ActivityController<IntercomActivity>) -> Unit) {
        // Must run before any socket exists, both the activity's and the other engine's, or those
        // sockets would use the real network.
        FakeLan.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val heard = AtomicBoolean(false)
        // Counts only a buffer made entirely of byte 7, so empty writes or silence from the
        // speaker do not pass the test.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> if (bytes.isNotEmpty() && bytes.all { it == 7.toByte() }) heard.set(true) }
        // The other phone's microphone: 20 ms frames of a steady tone byte.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Fills the whole requested size and reports it all read, at a pace of one read
                // per 20 ms.
                Thread.sleep(20); buffer.fill(7, offset, offset + size); return size
            }
        })
        val controller = Robolectric.buildActivity(IntercomActivity::class.java).setup()
        val ui = ComposeDriver(controller.get())
        val other = IntercomEngine(app)
        try {
            ui.waitUntil { ui.hasText("创建频道") }
            ui.onNodeWithText("创建频道").performClick()
            ui.waitUntil { ui.hasText("频道已创建，等待另一台安卓加入") }
            // The joiner connects to FakeLan.HOST, the address FakeLan gives the socket bound on
            // IntercomEngine.PORT.
            other.start(asHost = false, address = FakeLan.HOST)
            // Waits until the joiner has a code and the screen shows that same code, so both sides
            // agree before confirming.
            ui.waitUntil { other.state.value.code.isNotBlank() && ui.hasText("验证码 ${other.state.value.code}") }
            ui.onNodeWithText("验证码一致，确认").performClick()
            other.confirm()
            // Both sides must be ready before the lifecycle steps, so the steps act on a confirmed
            // channel.
            ui.waitUntil { other.state.value.ready && ui.hasText("按住说话") }
            between(controller)
            other.startTalking()
            // Passes only when the tone was played and the screen also shows that the other side
            // is talking.
            ui.waitUntil { heard.get() && ui.hasText("对方正在讲话") }
            other.stopTalking()
            ui.waitUntil { ui.hasText("对方已松开，可以按住说话") }
        } finally {
            // Cleanup runs even when a wait fails. Clearing the source stops later tests from
            // reading this fake microphone.
            other.close()
            ShadowAudioRecord.clearSource()
            controller.pause().stop().destroy()
        }
    }
}
