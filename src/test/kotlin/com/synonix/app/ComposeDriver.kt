@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // TestOwner and TestContext(owner) are internal in ui-test 1.13 (createTestContext is gone)

package com.synonix.app

import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.MainTestClock
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.TestContext
import androidx.compose.ui.test.TestOwner
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Lets ui-test's finders/actions/assertions (onNodeWithText, performClick, performTextInput,
 * assertIsDisplayed, ...) drive the scene of a stand-in ComponentActivity, on the Robolectric
 * main thread. Time is Robolectric's uptime clock; a "frame" is idling the main looper 16 ms.
 */
@OptIn(InternalTestApi::class, ExperimentalTestApi::class)
class ComposeDriver(private val activity: ComponentActivity) : SemanticsNodeInteractionsProvider {

    val host: ComposeHost get() = checkNotNull(activity.composeHost) { "setContent was not called" }
    private val looper get() = shadowOf(Looper.getMainLooper())

    val clock = object : MainTestClock {
        override val currentTime: Long get() = SystemClock.uptimeMillis()
        override var autoAdvance: Boolean = true
        override fun advanceTimeByFrame() = advanceTimeBy(ComposeHost.FRAME_MS, true)
        override fun advanceTimeBy(milliseconds: Long, ignoreFrameDuration: Boolean) {
            looper.idleFor(Duration.ofMillis(milliseconds))
        }
        override fun advanceTimeUntil(timeoutMillis: Long, condition: () -> Boolean) {
            val end = currentTime + timeoutMillis
            while (!condition()) {
                check(currentTime < end) { "condition not met within $timeoutMillis ms" }
                advanceTimeByFrame()
            }
        }
    }

    private val owner = object : TestOwner {
        override var isImplicitWaitSuppressed: Boolean = false
        override val mainClock: MainTestClock get() = clock
        override fun <T> runOnUiThread(action: () -> T): T = action() // we ARE the main thread
        override fun getRoots(atLeastOneRootExpected: Boolean): Set<RootForTest> {
            if (!isImplicitWaitSuppressed) waitForIdle()
            return host.roots.toSet()
        }
        override fun runCurrent() { looper.idle() }
    }
    private val testContext = TestContext(owner)

    private fun busy(): Boolean =
        !looper.isIdle ||
            host.hasInvalidations() ||
            Snapshot.current.hasPendingChanges() ||
            Snapshot.isApplyObserverNotificationPending ||
            host.roots.any { it.hasPendingMeasureOrLayout }

    /**
     * Up to CMP 1.7 GlobalSnapshotManager sent snapshot apply notifications on the AWT event
     * thread. In CMP 1.13 the FrameRecomposer registers its own context (here the Android main
     * looper) with GlobalSnapshotManager, so this is probably a no-op now; kept as a cheap guard
     * against other Swing-dispatched work.
     */
    private fun drainAwtEventThread() {
        if (!java.awt.EventQueue.isDispatchThread()) java.awt.EventQueue.invokeAndWait {}
    }

    /** Runs main-looper tasks and renders frames until Compose and the looper are quiet. */
    fun waitForIdle(maxFrames: Int = 200) {
        repeat(maxFrames) {
            looper.idle()
            drainAwtEventThread()
            looper.idle()
            rethrowUncaught()
            if (!busy()) return
            clock.advanceTimeByFrame()
        }
        rethrowUncaught()
        // e.g. an infinite animation: give up quietly, like ui-test does after 100 frames
    }

    private fun rethrowUncaught() {
        host.uncaughtException?.let { throw AssertionError("uncaught exception in composition or an effect", it) }
    }

    /**
     * Waits for work on other threads, e.g. Dispatchers.IO: pumps the looper in real time and
     * moves the clock on a frame at a time, so delays on the main thread pass too.
     */
    fun waitUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms" }
            Thread.sleep(5)
            clock.advanceTimeByFrame()
        }
    }

    /** Runs app code off the main thread while the main looper goes on: the app's page cache holds its locks until a request resumes here. */
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    fun <T> offMain(block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        waitUntil { job.isCompleted }
        return job.getCompleted()
    }

    fun hasText(text: String): Boolean =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    override fun onNode(matcher: SemanticsMatcher, useUnmergedTree: Boolean) =
        SemanticsNodeInteraction(testContext, useUnmergedTree, matcher)

    override fun onAllNodes(matcher: SemanticsMatcher, useUnmergedTree: Boolean) =
        SemanticsNodeInteractionCollection(testContext, useUnmergedTree, matcher)

    fun screenshot(file: File): File {
        waitForIdle()
        file.parentFile?.mkdirs()
        file.writeBytes(host.screenshotPng())
        return file
    }
}
