/*
 * Runs NetworkDiagnostics.main with standard output captured, and reads the last of exactly five
 * printed lines as a JSON summary. The check runs once with a ChatServer running, expecting every
 * check to pass and the fourth check to report the server's version. It runs again after the
 * server is closed, expecting the first check to fail with a ConnectException.
 */
package com.synonix.app.data

import com.synonix.server.ChatServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NetworkDiagnostics' main, run against the stand-in server and then with no server. */
@RunWith(RobolectricTestRunner::class)
class NetworkDiagnosticsTest {
    private lateinit var server: ChatServer

    /**
     * A server runs for each test and is closed afterwards.
     */
    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    private fun diagnostics(): JSONObject {
        val out = ByteArrayOutputStream()
        val console = System.out
        // Output is redirected through an auto-flushing UTF-8 stream and restored in `finally`,
        // even if `main` throws.
        System.setOut(PrintStream(out, true, "UTF-8"))
        try { NetworkDiagnostics.main(emptyArray()) } finally { System.setOut(console) }
        val lines = out.toString("UTF-8").trim().lines()
        // The output must be exactly five lines; the summary JSON is taken from the last.
        assertEquals(5, lines.size)
        return JSONObject(lines.last())
    }

    @Test
    fun diagnosticsProbeTheServerAndSayWhenItIsUnreachable() {
        val up = diagnostics()
        assertTrue(up.getBoolean("allPassed"))
        assertEquals("stand-in", up.getJSONArray("checks").getJSONObject(3).getString("version"))
        // Closing the server mid-test gives the second run nothing to connect to.
        server.close()
        val down = diagnostics()
        assertFalse(down.getBoolean("allPassed"))
        assertEquals("ConnectException", down.getJSONArray("checks").getJSONObject(0).getString("errorClass"))
    }
}
