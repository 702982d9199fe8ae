package com.synonix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresentationActivityTest {
    @Test
    fun withoutSessionWelcomesAndOpensMainWithLoginForced() {
        val activity = Robolectric.buildActivity(PresentationActivity::class.java).setup().get()
        val ui = ComposeDriver(activity)
        ui.clock.advanceTimeBy(1_400)
        ui.waitForIdle()
        ui.onNodeWithText("欢迎").assertIsDisplayed()
        ui.screenshot(File("target/screenshots/splash-welcome.png"))
        ui.clock.advanceTimeBy(500)
        ui.waitForIdle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.synonix.app.MainActivity", started.component?.className)
        assertEquals("login", StartupRoute.startDestination)
        assertTrue(activity.isFinishing)
    }
}
