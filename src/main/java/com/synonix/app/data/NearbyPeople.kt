/*
 * Advertises this device as a peer over Android NSD and, in the same run, browses for other peers
 * of the same service type, publishing the ones that resolve and pass filtering as a list sorted
 * by nickname. start() opens a listening socket to get a port, registers a service tagged with TXT
 * attributes, starts discovery and ends the run after two minutes; stop() tears all of it down.
 * NSD callbacks hop onto a main-thread scope, so the queue, the set of queued names, the resolving
 * flag and the flows are changed there rather than on callback threads. A generation counter,
 * bumped by every stop(), lets callbacks from an older run recognise themselves and do nothing.
 */
package com.synonix.app.data

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Discovers SynoNix users who have made themselves discoverable on
 * the local network. The Android NSD TXT record carries only the server id,
 * account, nickname, and a protocol version; message content and tokens
 * are never advertised.
 */
class NearbyPeople(
    context: Context,
    private val account: String,
    private val nickname: String,
) {
    private val manager = context.getSystemService(NsdManager::class.java)!!
    /**
     * SupervisorJob keeps one failing child, such as a resolve, from cancelling the scan coroutine
     * or its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _people = MutableStateFlow<List<NearbyPerson>>(emptyList())
    val people: StateFlow<List<NearbyPerson>> = _people.asStateFlow()
    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    /**
     * Run counter: start() calls stop() (0→1) and then takes the next value (run = 2); a later
     * stop() makes it 3, so every callback still holding run 2 sees a mismatch and returns.
     */
    private var generation = 0
    private var socket: ServerSocket? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * Discovered services wait here to be resolved one at a time; queued holds their service names
     * to reject duplicates and cap the backlog.
     */
    private val queue = ArrayDeque<NsdServiceInfo>()
    private val queued = mutableSetOf<String>()
    private var resolving = false
    /**
     * Computed once per instance and compared by parse() against each peer's "server" attribute.
     */
    private val server = serverId()

    fun start() {
        stop()
        // The preceding stop() already bumped the counter, so this run gets a number no earlier
        // callback can match.
        val run = ++generation
        _running.value = true
        _people.value = emptyList()
        _status.value = "正在扫描；你的账号和昵称也将对附近扫描者可见"
        scope.launch {
            // withContext drops its result when stop() cancels this run meanwhile, so the opened
            // socket is also kept here, for the cancellation branch below to close.
            var opened: ServerSocket? = null
            try {
                // Port 0 lets the system pick a free port, which is advertised below.
                val serverSocket = withContext(Dispatchers.IO) { ServerSocket(0).also { opened = it } }
                // A run replaced while the socket was opening closes the socket and quits without
                // touching shared state.
                if (run != generation) {
                    serverSocket.close()
                    return@launch
                }
                socket = serverSocket
                // Accepts and immediately closes each incoming connection; accept() throws once
                // stop() closes the socket, which breaks the loop.
                scope.launch(Dispatchers.IO) {
                    while (this.isActive && !serverSocket.isClosed) {
                        try {
                            serverSocket.accept().close()
                        } catch (_: Exception) {
                            break
                        }
                    }
                }
                val info = NsdServiceInfo().apply {
                    // A random 8-character suffix gives each run its own service name, the key
                    // used by onServiceLost and by the people list.
                    serviceName = "SynoNix-${UUID.randomUUID().toString().take(8)}"
                    serviceType = TYPE
                    port = serverSocket.localPort
                    setAttribute("v", "1")
                    setAttribute("account", account)
                    // Truncated to 80 characters, the same limit parse() applies on the receiving
                    // side.
                    setAttribute("nick", nickname.take(80))
                    setAttribute("server", server)
                }
                val registrationListener = object : NsdManager.RegistrationListener {
                    override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = Unit

                    override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        scope.launch {
                            if (run == generation) {
                                // A registration failure ends the whole run, discovery included,
                                // and only then sets the failure message so stop() cannot
                                // overwrite it.
                                stop()
                                _status.value = "附近可见开启失败（$errorCode），请检查 Wi-Fi 与本地网络权限"
                            }
                        }
                    }

                    override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
                    override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
                }
                registration = registrationListener
                manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener)

                val discoveryListener = object : NsdManager.DiscoveryListener {
                    override fun onDiscoveryStarted(type: String) = Unit
                    override fun onServiceFound(info: NsdServiceInfo) {
                        scope.launch {
                            // Skips stale runs, other service types, any new name once 64 are
                            // tracked, and names already queued (add returns false for a
                            // duplicate).
                            if (run != generation || info.serviceType != TYPE || queued.size >= 64 || !queued.add(info.serviceName)) return@launch
                            queue.add(info)
                            resolveNext(run)
                        }
                    }
                    override fun onServiceLost(info: NsdServiceInfo) {
                        scope.launch {
                            if (run == generation) {
                                // Dropping the name from queued lets the same service be queued
                                // and resolved again if it reappears.
                                _people.value = _people.value.filterNot { it.serviceName == info.serviceName }
                                queued.remove(info.serviceName)
                            }
                        }
                    }
                    override fun onDiscoveryStopped(type: String) = Unit
                    override fun onStartDiscoveryFailed(type: String, errorCode: Int) {
                        scope.launch {
                            if (run == generation) {
                                stop()
                                _status.value = "扫描失败（$errorCode），请检查 Wi-Fi 与本地网络权限"
                            }
                        }
                    }
                    override fun onStopDiscoveryFailed(type: String, errorCode: Int) = Unit
                }
                discovery = discoveryListener
                manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
                // The scan and the advertisement last two minutes unless stop() or a failure ends
                // them first.
                delay(120_000)
                if (run == generation) {
                    stop()
                    _status.value = "本次扫描已结束，已停止向附近用户展示；可以重新扫描"
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation by stop() or close() is not reported as a scan failure
                // below. The run is over, so its socket is closed, opened or not yet handed over.
                runCatching { opened?.close() }
                throw error
            } catch (_: Exception) {
                // Non-cancellation errors, such as the socket failing to open, end the run only if
                // it is still current.
                if (run == generation) {
                    stop()
                    _status.value = "无法开启扫描，请连接同一 Wi-Fi／热点并允许本地网络访问"
                }
            }
        }
    }

    private fun resolveNext(run: Int) {
        // Only one resolve runs per instance at a time; the next one starts from the finally block
        // below.
        if (run != generation || resolving || queue.isEmpty()) return
        val info = queue.removeFirst()
        resolving = true
        scope.launch {
            try {
                // resolveLock is in the companion, so resolves are also serialized across all
                // instances, including the two in selfTest.
                val resolved = resolveLock.withLock {
                    // If neither listener callback arrives within 10 seconds, resolved becomes
                    // null and this service is dropped.
                    withTimeoutOrNull(10_000) {
                        suspendCancellableCoroutine<NsdServiceInfo?> { continuation ->
                            try {
                                @Suppress("DEPRECATION") manager.resolveService(info, object : NsdManager.ResolveListener {
                                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                                        if (continuation.isActive) continuation.resume(null)
                                    }

                                    @Suppress("OVERRIDE_DEPRECATION")
                                    override fun onServiceResolved(info: NsdServiceInfo) {
                                        if (continuation.isActive) continuation.resume(info)
                                    }
                                })
                            } catch (_: Exception) {
                                // A synchronous throw from resolveService counts as a failed
                                // resolve rather than crashing the coroutine.
                                if (continuation.isActive) continuation.resume(null)
                            }
                        }
                    }
                }
                if (run == generation) {
                    resolved?.let { found ->
                        val attrs = found.attributes.mapValues { (_, value) -> String(value) }
                        // An entry with the same account, compared ignoring case, is replaced, so
                        // a peer that re-registers under a new service name appears once.
                        parse(attrs, found.serviceName, account)?.let { person ->
                            _people.value = (_people.value.filterNot { it.account.equals(person.account, true) } + person)
                                .sortedBy { it.nickname }
                        }
                    }
                }
            } finally {
                // After stop() this is skipped; stop() has already reset resolving and cleared the
                // queue.
                if (run == generation) {
                    resolving = false
                    resolveNext(run)
                }
            }
        }
    }

    fun stop() {
        // Invalidates every callback and coroutine tied to the current run before the cleanup
        // below.
        generation++
        _running.value = false
        // Cancels the scan coroutine, the accept loop and pending resolves; the scope stays usable
        // for a later start().
        scope.coroutineContext.cancelChildren()
        // Manager errors are swallowed so the remaining cleanup still runs.
        registration?.let { runCatching { manager.unregisterService(it) } }
        registration = null
        discovery?.let { runCatching { manager.stopServiceDiscovery(it) } }
        discovery = null
        runCatching { socket?.close() }
        socket = null
        queue.clear(); queued.clear(); resolving = false
        _people.value = emptyList()
    }

    fun close() {
        // Cancelling the scope itself means a later start() launches nothing, so the instance
        // cannot be reused.
        stop(); scope.cancel()
    }

    companion object {
        const val TYPE = "_synonix._tcp."

        private val resolveLock = Mutex()

        /**
         * Hex-encodes the SHA-256 digest (2 characters per byte, 64 in total) and keeps the first
         * 24 characters, that is 12 bytes.
         */
        fun serverId(): String = MessageDigest.getInstance("SHA-256")
            .digest("https://server.example".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)

        /**
         * Returns null for a different protocol version or server id, an invalid account, or the
         * caller's own account.
         */
        fun parse(attrs: Map<String, String>, serviceName: String, me: String): NearbyPerson? {
            if (attrs["v"] != "1" || attrs["server"] != serverId()) return null
            val who = attrs["account"].orEmpty()
            // Accounts must be 3 to 32 letters, digits or underscores; "bad/account" fails, and
            // "Me" is rejected when me is "me".
            if (!Regex("[A-Za-z0-9_]{3,32}").matches(who) || who.equals(me, true)) return null
            // The nickname is capped at 80 characters, and a missing or blank nickname falls back
            // to the account.
            return NearbyPerson(who, attrs["nick"].orEmpty().take(80).ifBlank { who }, serviceName)
        }

        /**
         * Runs two instances with independent probe accounts on the same
         * device; this verifies mutual NSD discovery/resolution, TXT record
         * filtering and cleanup without masquerading as a two-device experiment.
         */
        suspend fun selfTest(context: Context): JSONObject = withContext(Dispatchers.Main) {
            val a = NearbyPeople(context, "qa_nearby_probe_a", "发现测试 A")
            val b = NearbyPeople(context, "qa_nearby_probe_b", "发现测试 B")
            val serverAttrs = mapOf("v" to "1", "server" to serverId(), "account" to "test_person", "nick" to "测试昵称")
            // The three parse checks use crafted attribute maps and need no network.
            val foreignServerRejected = parse(serverAttrs + ("server" to "other"), "test", "me") == null
            val selfRejected = parse(serverAttrs, "test", "test_person") == null
            val malformedRejected = parse(serverAttrs + ("account" to "bad/account"), "test", "me") == null
            try {
                a.start(); b.start()
                // Polls every 250 ms until each instance lists the other, giving up after 25
                // seconds with bothFound false.
                val bothFound = withTimeoutOrNull(25_000) {
                    while (!(a.people.value.any { it.account == "qa_nearby_probe_b" } && b.people.value.any { it.account == "qa_nearby_probe_a" })) {
                        delay(250)
                    }
                    true
                } ?: false
                val aFoundB = a.people.value.any { it.account == "qa_nearby_probe_b" }
                val bFoundA = b.people.value.any { it.account == "qa_nearby_probe_a" }
                // Stopping before building the result lets stoppedAndCleared confirm that stop()
                // cleared the running flag and both lists.
                a.stop(); b.stop()
                JSONObject()
                    .put(
                        "passed",
                        bothFound && foreignServerRejected && selfRejected && malformedRejected,
                    )
                    .put("sameDeviceTwoNsdPeers", bothFound)
                    .put("aFoundB", aFoundB)
                    .put("bFoundA", bFoundA)
                    .put("foreignServerRejected", foreignServerRejected)
                    .put("selfRejected", selfRejected)
                    .put("malformedAccountRejected", malformedRejected)
                    .put("stoppedAndCleared", !a.running.value && !b.running.value && a.people.value.isEmpty() && b.people.value.isEmpty())
                    .put("physicalTwoDeviceTest", false)
            } finally {
                // Runs even if the test throws, so neither instance leaves a registration,
                // discovery or scope behind.
                a.close(); b.close()
            }
        }
    }
}
