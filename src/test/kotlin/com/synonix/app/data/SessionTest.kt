/*
 * Covers sign-in and the saved session against a ChatServer. `signUp` registers an account through
 * the API and signs in through ApiClient, then stores the credentials and token so later code acts
 * as that account. Because each call saves its token, the most recent `signUp` decides who the app
 * is signed in as. The tests check that the token survives a fresh repository and the credential
 * migration, and that wrong passwords and case-variant duplicates are refused. They also check
 * that contacts sync keeps a local remark, and that a refused token moves the connection to
 * "expired".
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.edit
import com.synonix.app.ChatStateWarmup
import com.synonix.server.ChatServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Registers an account as the register screen does, then signs in through ApiClient and saves the session. */
fun signUp(account: String, password: String = "secret1"): String = runBlocking {
    // LiveApi needs the application context before its first request.
    LiveApi.setAppContext(RuntimeEnvironment.getApplication())
    // Registration is sent with an empty token and an empty email, as from the register screen.
    LiveApi.request("auth/register", "", JSONObject().put("account", account).put("nickname", "$account 昵称").put("email", "").put("password", password))
    val result = ApiClient.login(account, password)
    // On failure, the login error becomes the assertion message.
    assertTrue(result.error, result.ok)
    PrefsRepository(RuntimeEnvironment.getApplication()).run {
        saveCredentials(account, "", true)
        saveToken(result.token!!, result.userJson!!, result.loginMode, result.expiresAt)
    }
    // Returns the token so callers can make requests as this account.
    result.token!!
}

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var server: ChatServer

    @Before fun start() { server = ChatServer().use() }
    @After fun stop() = server.close()

    @Test
    fun registerSignInAndKeepTheSession() = runBlocking {
        val token = signUp("alice")
        // A new repository instance, so the token is read back from storage rather than from the
        // one `signUp` used.
        val fresh = PrefsRepository(RuntimeEnvironment.getApplication())
        assertEquals(token, fresh.token.first())
        // Saved under the mark migrateCredentialsEdit takes as encoded, so it leaves it and it reads back.
        RuntimeEnvironment.getApplication().synonixDataStore.edit { assertTrue(it[PrefsKeys.TOKEN]!!.startsWith("enc1:")); migrateCredentialsEdit(it) }
        assertEquals(token, fresh.token.first())
        assertEquals("alice", fresh.account.first())
        // A wrong password gets the invalid account or password message.
        assertEquals("账号或密码错误", ApiClient.login("alice", "wrong-pass").error)
        val duplicate = runCatching {
            // "ALICE" differs from the existing account only in case, and the server still refuses
            // it as existing.
            LiveApi.request("auth/register", "", JSONObject().put("account", "ALICE").put("password", "secret1"))
        }.exceptionOrNull() as LiveFailure
        assertEquals(409, duplicate.status)
        assertEquals("账号已存在", duplicate.message)
    }

    @Test
    fun contactsFillFromAccountsAndKeepRemarks() = runBlocking {
        signUp("bob")
        val token = signUp("carol")
        // The friendship is created directly on the server rather than through the app.
        server.accountRoutes.befriend(server, "bob", "carol")
        // Waits for the first sync for carol's token, which must report success.
        assertTrue(ChatStateWarmup.awaitInitialSync(token))
        val bob = ClientState.contacts.value.single { it.account == "bob" }
        assertEquals("bob 昵称", bob.nickname)
        ClientState.update(token, bob.copy(remark = "老同学"))
        // The remark set locally must survive a refresh from the server.
        ClientState.refresh(token)
        assertEquals("老同学", ClientState.contacts.value.single { it.account == "bob" }.remark)
    }

    @Test
    fun refusedTokenMarksTheSessionExpired() = runBlocking {
        // A token the server does not know; the 401 it gets must switch the shared connection
        // state to "expired".
        ClientState.activate("stale")
        assertEquals(401, (runCatching { LiveApi.request("auth/me", "stale") }.exceptionOrNull() as LiveFailure).status)
        assertEquals("expired", ClientState.connection.value)
    }
}
