/*
 * Stand-in for androidx.activity.compose.setContent: hosts the activity's Compose content in a
 * headless scene on Robolectric's main looper, which tests drive.
 */
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.platform.AndroidClipboardManager
import androidx.compose.ui.platform.DefaultArchitectureComponentsOwner
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.PlatformArchitectureComponentsOwner
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.PlatformRootForTest
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.platform.registerSkikoComposeImplementation
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.hasInvalidations
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.savedstate.SavedStateRegistryOwner
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface

/**
 * Hosts Compose content for a stand-in ComponentActivity in an off-screen Skia surface
 * (Compose Multiplatform desktop's CanvasLayersComposeScene, the scene ImageComposeScene and
 * ui-test use). Everything runs on the Android main looper: the FrameRecomposer (which owns the
 * Recomposer and frame clock in CMP 1.13) dispatches effects and recomposition with
 * Dispatchers.Main (kotlinx-coroutines-android -> main Looper) and registers that context with
 * GlobalSnapshotManager; frames are posted to the main looper 16 ms after an invalidation,
 * like Choreographer would.
 */
class ComposeHost internal constructor(
    val activity: ComponentActivity,
    parent: CompositionContext?,
) {
    val width: Int
    val height: Int
    val density: Density
    private val handler = Handler(Looper.getMainLooper())
    private val surface: Surface
    private val frameScheduled = AtomicBoolean(false)
    private var closed = false

    /** Roots registered by the scene; used by tests (ui-test's TestOwner). */
    val roots: MutableSet<PlatformRootForTest> = LinkedHashSet()

    /**
     * Like ui-test's own environments: while true, infinite animations (rememberInfiniteTransition,
     * LoadingIndicator, CircularProgressIndicator, ...) are cancelled instead of running forever,
     * so "idle" is reachable. Read when an infinite animation starts: setting it to false lets
     * animations started afterwards run (already-cancelled ones stay cancelled).
     */
    var infiniteAnimationsDisabled: Boolean = true

    private val infiniteAnimationPolicy = object : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R {
            if (infiniteAnimationsDisabled) throw CancellationException("Infinite animations are disabled in tests")
            return block()
        }
    }

    private val firstUncaught = AtomicReference<Throwable?>(null)

    /**
     * First exception thrown by composition or an effect (LaunchedEffect, rememberCoroutineScope
     * launches). It kills the Recomposer; without this handler it only reaches the main thread's
     * uncaught-exception handler (printed, test goes on with a frozen UI). The test driver rethrows it.
     */
    val uncaughtException: Throwable? get() = firstUncaught.get()

    private val exceptionHandler = CoroutineExceptionHandler { _, e -> firstUncaught.compareAndSet(null, e) }

    val frameRecomposer: FrameRecomposer
    val scene: ComposeScene

    init {
        // In CMP 1.13 ui-graphics / ui-text reach Skiko through registries that the entry points
        // (ImageComposeScene, ComposeWindow, ui-test) fill first; idempotent for the same instances.
        registerSkikoComposeImplementation()
        val dm = activity.resources.displayMetrics
        width = dm.widthPixels
        height = dm.heightPixels
        density = Density(dm.density, activity.resources.configuration.fontScale)
        surface = Surface.makeRasterN32Premul(width, height)
        val size = IntSize(width, height)
        val dpSize = with(density) { size.toSize().toDpSize() }
        val windowInfo = object : WindowInfo {
            override val isWindowFocused: Boolean get() = true
            override val containerSize: IntSize get() = size
            override val containerDpSize: DpSize get() = dpSize
        }
        // Lifecycle / ViewModelStore come from the activity; SavedStateRegistry and the
        // NavigationEventDispatcher (used by ui-backhandler / NavHost's own predictive back)
        // from Compose's default desktop owner.
        val fallbackOwners = DefaultArchitectureComponentsOwner()
        val owners = object : PlatformArchitectureComponentsOwner {
            override val lifecycleOwner: LifecycleOwner get() = activity
            override val viewModelStoreOwner: ViewModelStoreOwner get() = activity
            override val savedStateRegistryOwner: SavedStateRegistryOwner get() = fallbackOwners
            override val navigationEventDispatcherOwner: NavigationEventDispatcherOwner get() = fallbackOwners
        }
        val platformContext = object : PlatformContext by PlatformContext.Empty() {
            override val windowInfo: WindowInfo get() = windowInfo
            override val architectureComponentsOwner: PlatformArchitectureComponentsOwner get() = owners
            override val rootForTestListener = object : PlatformContext.RootForTestListener {
                override fun onRootForTestCreated(root: PlatformRootForTest) { roots.add(root) }
                override fun onRootForTestDisposed(root: PlatformRootForTest) { roots.remove(root) }
            }
        }
        frameRecomposer = FrameRecomposer(
            coroutineContext = Dispatchers.Main + infiniteAnimationPolicy + exceptionHandler,
            invalidate = ::scheduleFrame,
        )
        scene = CanvasLayersComposeScene(
            frameRecomposer = frameRecomposer,
            density = density,
            layoutDirection = LayoutDirection.Ltr,
            size = size,
            platformContext = platformContext,
            invalidateLayout = ::scheduleFrame,
            invalidateDraw = ::scheduleFrame,
        )
    }

    internal fun setContent(content: @Composable () -> Unit) {
        scene.setContent {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalClipboardManager provides AndroidClipboardManager(activity),
                LocalView provides activity.window.decorView,
                LocalLifecycleOwner provides activity,
                LocalViewModelStoreOwner provides activity,
                content = content,
            )
        }
        renderFrame()
    }

    private val frame = Runnable {
        frameScheduled.set(false)
        if (!closed) renderFrame()
    }

    private fun scheduleFrame() {
        if (!closed && frameScheduled.compareAndSet(false, true)) handler.postDelayed(frame, FRAME_MS)
    }

    /** Renders one frame at the (Robolectric) uptime clock and returns it. */
    fun renderFrame(): Image {
        check(!closed) { "ComposeHost closed" }
        surface.canvas.clear(Color.WHITE)
        frameRecomposer.performFrame(SystemClock.uptimeMillis() * 1_000_000L)
        scene.measureAndLayout()
        scene.draw(surface.canvas.asComposeCanvas())
        return surface.makeImageSnapshot()
    }

    fun hasInvalidations(): Boolean =
        !closed && (frameScheduled.get() || frameRecomposer.hasPendingWork() || scene.hasInvalidations())

    /** PNG of what is on screen now (renders a fresh frame first). */
    fun screenshotPng(): ByteArray =
        renderFrame().encodeToData(EncodedImageFormat.PNG)!!.bytes

    fun close() {
        if (closed) return
        closed = true
        handler.removeCallbacks(frame)
        scene.close()
        frameRecomposer.close()
    }

    companion object { const val FRAME_MS = 16L }
}

fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    val host = composeHost ?: ComposeHost(this, parent).also { composeHost = it }
    host.setContent(content)
}
