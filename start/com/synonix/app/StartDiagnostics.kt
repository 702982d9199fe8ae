/*
 * The diagnostics' start: runs the app's network diagnostics (data/NetworkDiagnostics.kt) under
 * Robolectric against the chat server stand-in on this machine. Run with the README's diagnostics command.
 */
package com.synonix.app

import com.synonix.app.data.NetworkDiagnostics
import com.synonix.server.ChatServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartDiagnostics {
    @Test
    fun start() = ChatServer().use().use { NetworkDiagnostics.main(emptyArray()) }
}
