/*
 * Shows a startup screen that reads the stored session, checks the saved token against the server,
 * then opens the main activity and finishes itself. onCreate paints the window from the saved
 * appearance before any content draws. The composable starts one coroutine that walks through
 * readSavedSession, checkOnline, warmChatState and clearInvalidSession, updating the phase value
 * shown on screen as it goes. Every path ends in openMainApp, and StartupRoute.forceLoginOnce is
 * called first when there is no session or the server rejected it. The stored data is reached
 * through reflection, so the repository class and its methods are looked up by name at run time.
 */
package com.synonix.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.synonix.app.data.serverUrl
import com.synonix.app.ui.currentAppearanceMode
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PresentationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val systemDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val appearance = currentAppearanceMode(this)
        // The two stored labels force dark or light, and any other value, including the default,
        // follows the system night flag.
        val darkTheme = when (appearance) {
            "深色模式" -> true
            "浅色模式" -> false
            else -> systemDark
        }
        // The window background and both system bars get one colour, so the screen is a single
        // solid fill before Compose draws its first frame.
        val background = if (darkTheme) Color.rgb(21, 18, 24) else Color.rgb(254, 247, 255)
        window.setBackgroundDrawable(ColorDrawable(background))
        window.statusBarColor = background
        window.navigationBarColor = background
        setContent { Presentation() }
        // In light theme these flags switch the bar icons to dark so they stay visible on the pale
        // background, and 0 clears them for dark theme.
        window.decorView.systemUiVisibility = if (!darkTheme) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            0
        }
    }

    @Composable
    private fun Presentation() {
        // Starts as "system" until the saved mode is read, and setting it later makes the theme
        // recompose.
        var appearance by remember { mutableStateOf("system") }
        M3EAppTheme(appearance) {
            // Startup step shown by PresentationPage
            var phase by remember { mutableIntStateOf(0) }
            // The Unit key runs this block once when the composable enters composition, and later
            // changes to phase or appearance do not restart it.
            LaunchedEffect(Unit) {
                // Awaiting straight away makes this a plain sequential read, which
                // readSavedSession caps at 2.5 s.
                val saved = async { readSavedSession() }.await()
                appearance = saved.themeMode
                // The splash stays up for at least 1.3 s before phase 4, even when the read
                // returns at once.
                delay(1_300)
                phase = 4
                // Without both a token and user info there is nothing to verify, so the network
                // check is skipped entirely.
                if (saved.token.isBlank() || saved.userInfo.isBlank()) {
                    delay(450)
                    StartupRoute.forceLoginOnce()
                    openMainApp()
                    return@LaunchedEffect
                }

                // These steps run only when a session is stored. The permission request on Android
                // 13+ is not awaited, so the startup flow keeps going while the dialog shows.
                GoogleFreeNotifications.ensureConfigured(this@PresentationActivity)
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        2_201,
                    )
                }
                // The check starts before the 250 ms delay, so the request and the wait overlap.
                val authCheck = async { checkOnline(saved.token) }
                delay(250)
                when (authCheck.await()) {
                    StartupResult.Online -> {
                        warmChatState(saved.token, waitForSync = true)
                        phase = 1
                        delay(650)
                    }
                    // Only one retry is made. If it also returns Retry, chat warmup starts in the
                    // background without waiting, and the main app opens offline.
                    StartupResult.Retry -> {
                        phase = 2
                        delay(400)
                        when (checkOnline(saved.token)) {
                            StartupResult.Online -> {
                                warmChatState(saved.token, waitForSync = true)
                                phase = 1
                                delay(500)
                            }
                            StartupResult.Retry -> {
                                warmChatState(saved.token, waitForSync = false)
                                phase = 5
                                delay(450)
                            }
                            StartupResult.LoginFailed -> {
                                phase = 3
                                delay(750)
                                clearInvalidSession()
                                StartupRoute.forceLoginOnce()
                            }
                        }
                    }
                    // The stored credentials are cleared before login is forced, so the rejected
                    // token is not sent again on the next start.
                    StartupResult.LoginFailed -> {
                        phase = 3
                        delay(1_100)
                        clearInvalidSession()
                        StartupRoute.forceLoginOnce()
                    }
                }
                // Every branch except the early return for a missing session reaches this line.
                openMainApp()
            }
            PresentationPage(phase)
        }
    }

    /**
     * Any failure, such as a missing class, missing method, bad cast or timeout, gives a session
     * with an empty token. The caller then treats that the same as being logged out.
     */
    private suspend fun readSavedSession(): SavedSession {
        val saved = runCatching {
            withTimeoutOrNull(2_500) {
                val repositoryClass = Class.forName("com.synonix.app.data.PrefsRepository")
                val repository = repositoryClass
                    .getConstructor(Context::class.java)
                    .newInstance(applicationContext)
                // These casts are unchecked, and a wrong type shows up as an exception that
                // runCatching absorbs.
                val token = repositoryClass.getMethod("getToken").invoke(repository) as Flow<String>
                val userInfo = repositoryClass.getMethod("getUserInfo").invoke(repository) as Flow<String>
                val appearance = repositoryClass.getMethod("getThemeMode").invoke(repository) as Flow<String>
                SavedSession(token.first(), userInfo.first(), appearance.first())
            }
        }.getOrNull()
        return saved ?: SavedSession("", "", "system")
    }

    /**
     * Example outcomes: 200 gives Online, 401, 403 or 404 give LoginFailed, and 408, 429, 500, -1
     * from a failed request, no network, or no reply within 3.2 s all give Retry.
     */
    private suspend fun checkOnline(token: String): StartupResult {
        if (!hasInternetNetwork()) return StartupResult.Retry

        val response = withTimeoutOrNull(3_200) {
            request("auth/me", token)
        } ?: return StartupResult.Retry
        // HTTP_OK is 200, so this accepts any 2xx status.
        val accepted = response.status in HttpURLConnection.HTTP_OK..299
        val result = when {
            accepted -> {
                StartupResult.Online
            }
            response.status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                response.status == HttpURLConnection.HTTP_FORBIDDEN -> {
                StartupResult.LoginFailed
            }
            response.status in 400..499 && response.status != HttpURLConnection.HTTP_CLIENT_TIMEOUT && response.status != 429 -> {
                StartupResult.LoginFailed
            }
            else -> {
                StartupResult.Retry
            }
        }
        Log.i(
            "SynoNixStartup",
            "auth status=${response.status}, accepted=$accepted",
        )
        return result
    }

    /**
     * Needs an active network that declares internet capability. Whether that network actually
     * reaches the server is left to the request.
     */
    private fun hasInternetNetwork(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The class is named as a string. The no-animation flag and overridePendingTransition(0, 0)
     * suppress the transition, and finish takes the splash off the back stack.
     */
    private fun openMainApp() {
        val intent = Intent().setClassName(this, "com.synonix.app.MainActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish()
    }

    /**
     * Calls the suspend function clearCredentials through reflection by passing a hand-made
     * Continuation as its last argument. If the call suspends, it returns COROUTINE_SUSPENDED and
     * later resumes that completion, which in turn resumes this coroutine. Errors and the result
     * are discarded.
     */
    private suspend fun clearInvalidSession() {
        withContext(Dispatchers.IO) {
            suspendCancellableCoroutine<Unit> { continuation ->
                try {
                    val repositoryClass = Class.forName("com.synonix.app.data.PrefsRepository")
                    val repository = repositoryClass
                        .getConstructor(Context::class.java)
                        .newInstance(applicationContext)
                    val completion = object : kotlin.coroutines.Continuation<Any?> {
                        override val context = kotlin.coroutines.EmptyCoroutineContext

                        override fun resumeWith(result: Result<Any?>) {
                            // The isActive guard prevents a second resume when the call has
                            // already finished or the wait was cancelled.
                            if (continuation.isActive) {
                                continuation.resume(Unit)
                            }
                        }
                    }
                    val outcome = repositoryClass.getMethod("clearCredentials", kotlin.coroutines.Continuation::class.java)
                        .invoke(repository, completion)
                    // The call finished without suspending, so the completion will not be resumed
                    if (outcome !== COROUTINE_SUSPENDED && continuation.isActive) {
                        continuation.resume(Unit)
                    }
                } catch (error: Throwable) {
                    // A failed clear is only logged, and startup still continues to the login
                    // route.
                    Log.w("SynoNixStartup", "Unable to clear expired session", error)
                    if (continuation.isActive) continuation.resume(Unit)
                }
            }
        }
    }

    /**
     * With waitForSync true this suspends until the initial sync is done. With false it only
     * starts the warmup and returns at once.
     */
    private suspend fun warmChatState(token: String, waitForSync: Boolean) {
        if (waitForSync) {
            ChatStateWarmup.awaitInitialSync(token)
        } else {
            ChatStateWarmup.start(token)
        }
    }

    /**
     * Sends an authenticated GET and returns the status code and body. Any exception becomes
     * status -1 with an empty body, which checkOnline maps to Retry.
     */
    private suspend fun request(route: String, token: String): NetworkResult =
        withContext(Dispatchers.IO) {
            runCatching {
                val connection = (URL(serverUrl("https://service.example/api/$route")).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 1_200
                    readTimeout = 2_500
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Authorization", "Bearer $token")
                }
                try {
                    val status = connection.responseCode
                    // Non-2xx responses carry their body on the error stream. If that stream is
                    // null, the body is left empty.
                    val stream = if (status in HttpURLConnection.HTTP_OK..299) connection.inputStream else connection.errorStream
                    val body = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
                    NetworkResult(status, body)
                } finally {
                    // Disconnect runs in finally, so the connection is released whether reading
                    // succeeds or throws.
                    connection.disconnect()
                }
            }.getOrDefault(NetworkResult(-1, ""))
        }

}
