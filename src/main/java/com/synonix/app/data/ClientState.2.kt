package com.synonix.app.data

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun PresenceEffect(repository: PrefsRepository) {
    val token by repository.token.collectAsStateWithLifecycle(initialValue = "__loading__")
    val account by repository.account.collectAsStateWithLifecycle(initialValue = "__loading__")
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(token, account, owner) {
        // The placeholder means the stored values have not loaded yet, so activate is never called
        // with it.
        if (token == "__loading__" || account == "__loading__") return@LaunchedEffect
        // This runs even for a blank token, before the signed-out check below.
        ClientState.activate(token)
        if (token.isBlank() || account.isBlank()) return@LaunchedEffect
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val connectivity = LiveApi.appContext?.getSystemService(ConnectivityManager::class.java)
            // Network changes cut the wait between heartbeats short.
            val wake = Channel<Unit>(Channel.CONFLATED)
            val network = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { wake.trySend(Unit) }
                override fun onLost(network: Network) { wake.trySend(Unit) }
            }
            runCatching { connectivity?.registerDefaultNetworkCallback(network) }
            try {
                launch { runCatching { AttachmentCrypto.register(account, token) }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it } }
                while (isActive) {
                    try {
                        ClientState.heartbeat(token)
                    } catch (error: CancellationException) {
                        // The JVM coroutine cancellation exception is this class, so it is
                        // rethrown rather than counted as a failed heartbeat.
                        throw error
                    } catch (error: Exception) {
                        ClientState.retrying(token)
                        // A 401 ends the loop; heartbeats restart only when token, account or
                        // owner change, or after the next resume.
                        if (error is LiveFailure && error.status == 401) break
                    }
                    ClientState.publish()
                    val retry = if (ClientState.connection.value == "connected") 15_000L else 4_000L
                    // A network change ends the wait early; otherwise it times out, 15 s when
                    // connected and 4 s when not.
                    withTimeoutOrNull(retry) { wake.receive() }
                }
            } finally {
                // This runs on pause as well, and tolerates a callback whose registration failed.
                runCatching { connectivity?.unregisterNetworkCallback(network) }
                wake.close()
            }
        }
    }
}
