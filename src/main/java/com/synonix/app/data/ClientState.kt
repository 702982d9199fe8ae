/*
 * Holds the app-wide session state (connection status, a connected flag, the contact list and a
 * duplicate count) as StateFlows the UI can observe, and updates them from server calls. Each
 * status event (activate, reachable, expired, retrying) first updates the ConnectionTracker, then
 * publish recomputes both status flows from the elapsed-realtime clock and whether a network
 * exists. refresh loads contacts but keeps them only if the same token is still active and no
 * local edit happened meanwhile. PresenceEffect runs a heartbeat loop while the screen is resumed,
 * waking early on network changes.
 */
package com.synonix.app.data

import android.net.ConnectivityManager
import android.os.SystemClock
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.net.Network
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

object ClientState {
    private val tracker = ConnectionTracker()
    private val _connection = MutableStateFlow("signed_out")
    val connection: StateFlow<String> = _connection.asStateFlow()
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()
    private val _contacts = MutableStateFlow<List<ContactState>>(emptyList())
    val contacts: StateFlow<List<ContactState>> = _contacts.asStateFlow()
    private val _duplicates = MutableStateFlow(0)
    val duplicates: StateFlow<Int> = _duplicates.asStateFlow()
    @Volatile private var activeToken = ""
    private val contactRevision = AtomicLong()

    /**
     * Returns true when the ConnectivityManager cannot be obtained, so a missing app context
     * counts as online rather than offline.
     */
    fun networkAvailable(): Boolean {
        val manager = LiveApi.appContext?.getSystemService(ConnectivityManager::class.java)
        return manager == null || manager.activeNetwork != null
    }

    fun publish() {
        val now = SystemClock.elapsedRealtime()
        val network = networkAvailable()
        _connected.value = tracker.connected(now, network)
        _connection.value = tracker.status(now, network)
    }

    /**
     * Contacts and the duplicate count are cleared only when tracker.activate returns true;
     * publish runs either way so the status flows stay current.
     */
    fun activate(token: String) {
        if (tracker.activate(token)) {
            activeToken = token
            _contacts.value = emptyList()
            _duplicates.value = 0
        }
        publish()
    }

    fun reachable(token: String) {
        tracker.success(token, SystemClock.elapsedRealtime())
        publish()
    }

    fun expired(token: String) {
        tracker.expire(token)
        publish()
    }

    fun retrying(token: String) {
        tracker.failure(token)
        publish()
    }

    fun disconnected() = retrying(activeToken)

    /**
     * Clears the tracker and local state first, then goes through activate so the new token is
     * recorded and published like any other activation.
     */
    fun reset(token: String = "") {
        tracker.activate("")
        activeToken = ""
        _contacts.value = emptyList()
        _duplicates.value = 0
        activate(token)
    }

    suspend fun refresh(token: String) {
        // Snapshot taken before the network call; update increments the counter, so an edit made
        // while this request is in flight makes the loaded list stale and it is dropped.
        val generation = contactRevision.get()
        val data = LiveApi.request("accounts", token)
        val array = data.getJSONArray("accounts")
        val parsed = withContext(Dispatchers.Default) {
            (0 until array.length()).map { array.getJSONObject(it) }.map {
                ContactState(
                    it.getString("account"),
                    it.optString("nickname"),
                    it.optString("remark"),
                    it.optBoolean("starred"),
                    it.optBoolean("blocked"),
                    it.optLong("blockedUntil"),
                    if (it.isNull("online")) null else it.optBoolean("online"),
                    it.optString("group"),
                    it.optString("avatarVersion")
                )
            }
        }
        // Discard the result if the session changed or a local edit happened while loading.
        if (activeToken == token && contactRevision.get() == generation) {
            val seen = HashSet<String>()
            val unique = ArrayList<ContactState>()
            // First occurrence wins, compared by trimmed lowercase account, so "Bob" and " bob "
            // keep only the first entry.
            parsed.forEach { if (seen.add(it.account.trim().lowercase())) unique.add(it) }
            _contacts.value = unique
            // Adds the server's own count to the local drops: with duplicatesRemoved 2, 5 parsed
            // and 4 unique, the result is 3.
            _duplicates.value = data.optInt("duplicatesRemoved") + parsed.size - unique.size
        }
    }

    suspend fun heartbeat(token: String) {
        LiveApi.request("presence", token, JSONObject().put("active", true))
        // Reached only if the presence request did not throw; a failure skips this and propagates
        // to the caller.
        reachable(token)
        // A failed contact refresh does not fail the heartbeat.
        try { refresh(token) } catch (cause: CancellationException) { throw cause } catch (_: Throwable) { }
    }

    suspend fun update(token: String, contact: ContactState) {
        LiveApi.request("contact-settings", token, JSONObject()
            .put("account", contact.account)
            .put("remark", contact.remark)
            .put("starred", contact.starred)
            .put("blocked", contact.blocked)
            .put("blockedUntil", contact.blockedUntil)
            .put("group", contact.group))
        // The revision is bumped before the list is patched, so a refresh that started earlier
        // sees a changed generation and discards its older data.
        if (activeToken == token) {
            contactRevision.incrementAndGet()
            _contacts.value = _contacts.value.map { if (it.account == contact.account) contact else it }
        }
    }

    suspend fun archive(token: String, id: String, archived: Boolean) {
        LiveApi.request(
            "conversation-archive",
            token,
            JSONObject().put("conversationId", id).put("archived", archived)
        )
    }

    /**
     * Asks the server to add the account as a contact, then reloads the contacts; the result is
     * blank when the request went through.
     */
    suspend fun addContact(token: String, account: String, nickname: String): Result<String> = runCatching {
        LiveApi.request("contacts", token, JSONObject().put("account", account).put("nickname", nickname))
        refresh(token)
        ""
    }.onFailure { if (it is CancellationException) throw it }
}

@Composable
fun PresenceEffect(repository: PrefsRepository) {
    // The placeholder value marks "not loaded yet" until the repository emits, so activation does
    // not run on a guess.
    val token by repository.token.collectAsStateWithLifecycle(initialValue = "__loading__")
    val account by repository.account.collectAsStateWithLifecycle(initialValue = "__loading__")
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(token, account, owner) {
        if (token == "__loading__" || account == "__loading__") return@LaunchedEffect
        ClientState.activate(token)
        // The token is activated even when blank, but the heartbeat loop starts only for a
        // signed-in account.
        if (token.isBlank() || account.isBlank()) return@LaunchedEffect
        // The block is cancelled when the lifecycle drops below RESUMED and restarted on return,
        // so heartbeats stop in the background and the finally block unregisters the callback each
        // time.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val connectivity = LiveApi.appContext?.getSystemService(ConnectivityManager::class.java)
            // Network changes cut the wait between heartbeats short.
            val wake = Channel<Unit>(Channel.CONFLATED)
            val networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { wake.trySend(Unit) }
                override fun onLost(network: Network) { wake.trySend(Unit) }
            }
            // If registration fails, the loop still runs and relies only on its timeouts.
            runCatching { connectivity?.registerDefaultNetworkCallback(networkCallback) }
            try {
                // Runs as a child job so it does not delay the first heartbeat; only cancellation
                // escapes.
                launch { runCatching { AttachmentCrypto.register(account, token) }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it } }
                while (isActive) {
                    try {
                        ClientState.heartbeat(token)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        ClientState.retrying(token)
                        // A 401 ends the loop for this resume; the status has already been marked
                        // as retrying.
                        if (error is LiveFailure && error.status == 401) break
                    }
                    ClientState.publish()
                    // A connected session polls every 15 seconds and any other status every 4
                    // seconds.
                    val retry = if (ClientState.connection.value == "connected") 15_000L else 4_000L
                    // Times out to null after the interval, or returns early on a wake signal; the
                    // conflated channel folds several network events into one wake.
                    withTimeoutOrNull(retry) { wake.receive() }
                }
            } finally {
                runCatching { connectivity?.unregisterNetworkCallback(networkCallback) }
                // After closing, the callbacks' trySend calls fail without throwing.
                wake.close()
            }
        }
    }
}
