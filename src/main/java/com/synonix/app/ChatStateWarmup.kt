/*
 * Warms up chat state by calling activate and then the suspending refresh on a singleton reached
 * through reflection, handing refresh a hand-built continuation. start fires and forgets, only
 * logging failures. awaitInitialSync waits up to three seconds for the outcome and reports it as a
 * Boolean. Both record the token in shared volatile state, which manualRefresh later reuses to
 * repeat start.
 */
package com.synonix.app

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bridge that activates the data layer's client state and refreshes its chat
 * history, reaching the client through reflection so callers need no direct
 * dependency on it.
 */
object ChatStateWarmup {
    /**
     * Volatile so a token written on one thread is seen by manualRefresh on another.
     */
    @Volatile
    private var lastToken: String = ""

    @JvmStatic
    fun start(token: String) {
        // A blank token is ignored and lastToken keeps its previous value.
        if (token.isNotBlank()) {
            lastToken = token
            // Failed lookups and exceptions thrown synchronously by activate or refresh all end in
            // the log below rather than propagating.
            runCatching {
                val clientStateClass = Class.forName("com.synonix.app.data.ClientState")
                val instance = clientStateClass.getField("INSTANCE").get(null)
                clientStateClass.getMethod("activate", String::class.java)
                    .invoke(instance, token)
                // Through reflection a suspend function takes its continuation as an extra last
                // argument. resumeWith runs only if refresh actually suspends; otherwise its
                // return value is dropped here.
                clientStateClass.getMethod("refresh", String::class.java, Continuation::class.java)
                    .invoke(instance, token, object : Continuation<Any?> {
                        override val context: CoroutineContext
                            get() = EmptyCoroutineContext

                        override fun resumeWith(result: Result<Any?>) {
                            result.onFailure { error ->
                                Log.w("SynoNixStartup", "Chat history refresh failed", error)
                            }
                        }
                    })
            }.onFailure { error ->
                Log.w("SynoNixStartup", "Unable to pre-load chat history", error)
            }
        }
    }

    @JvmStatic
    suspend fun awaitInitialSync(token: String): Boolean {
        if (token.isBlank()) return false
        lastToken = token
        // When the 3,000 ms limit expires this yields null, which the elvis turns into false.
        return withTimeoutOrNull(3_000) {
            withContext(Dispatchers.IO) {
                suspendCancellableCoroutine<Boolean> { continuation ->
                    runCatching {
                        val clientStateClass = Class.forName("com.synonix.app.data.ClientState")
                        val instance = clientStateClass.getField("INSTANCE").get(null)
                        clientStateClass.getMethod("activate", String::class.java)
                            .invoke(instance, token)
                        val callback = object : Continuation<Any?> {
                            override val context: CoroutineContext
                                get() = EmptyCoroutineContext

                            override fun resumeWith(result: Result<Any?>) {
                                // isActive prevents resuming twice or after the timeout has
                                // cancelled the wait. A successful refresh gives true and a failed
                                // one gives false.
                                if (continuation.isActive) continuation.resume(result.isSuccess)
                            }
                        }
                        val result = clientStateClass
                            .getMethod("refresh", String::class.java, Continuation::class.java)
                            .invoke(instance, token, callback)
                        // A non-suspended return means the refresh already completed.
                        if (result !== COROUTINE_SUSPENDED &&
                            continuation.isActive) {
                            continuation.resume(true)
                        }
                    }.onFailure { error ->
                        Log.w("SynoNixStartup", "Initial chat history sync failed", error)
                        // A synchronous failure ends the wait at once with false rather than
                        // waiting for the timeout.
                        if (continuation.isActive) continuation.resume(false)
                    }
                }
            }
        } ?: false
    }

    @JvmStatic
    fun manualRefresh() {
        // Read once into a local so the check and the call see the same token.
        val token = lastToken
        if (token.isNotBlank()) {
            start(token)
        }
    }
}
