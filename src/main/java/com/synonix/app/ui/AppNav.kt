/*
 * Hosts the app's root composable and navigation graph, with the sign-in state deciding where the
 * user lands. SynoNixApp reads the stored token, starting from a "__loading__" placeholder, and
 * the shared connection state, and it shows a relogin dialog when the session has expired. Each
 * new token is checked once in a keyed effect. An empty token stops status reporting and resets
 * navigation to login, while a token that "auth/me" accepts moves the user off login or register
 * to home. The NavHost is composed only after the first real token value arrives, and every back
 * callback in it goes through safeBack.
 */
package com.synonix.app.ui

import android.net.Uri
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.synonix.app.PeerStatusReporter
import com.synonix.app.StartupRoute
import com.synonix.app.data.ClientState
import com.synonix.app.data.LiveApi
import com.synonix.app.data.LiveFailure
import com.synonix.app.data.MessageNotificationEffect
import com.synonix.app.data.PresenceEffect
import com.synonix.app.data.PrefsRepository
import com.synonix.app.mesh.NearbyDirectScreen
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SynoNixApp(repository: PrefsRepository) {
    val navController = rememberNavController()
    val context = LocalContext.current
    PresenceEffect(repository)
    MessageNotificationEffect(repository)
    // The "__loading__" placeholder lets the code tell "not yet read" apart from an empty token,
    // which means signed out; every branch below tests for it before acting.
    val token by repository.token.collectAsStateWithLifecycle(initialValue = "__loading__")
    val connection by ClientState.connection.collectAsStateWithLifecycle()
    // session expired dismissed state, reset when token changes (after re-login)
    val expiredDismissed = remember(token) { mutableStateOf(false) }
    val sessionScope = rememberCoroutineScope()
    // The dialog needs an expired connection and a real, non-empty token together, so a signed-out
    // or still-loading app never shows it.
    if (connection == "expired" && token.isNotBlank() && token != "__loading__" && !expiredDismissed.value) {
        AlertDialog(
            onDismissRequest = { expiredDismissed.value = true },
            title = { Text("会话已失效") },
            text = { Text("您的登录已过期，请重新登录。") },
            confirmButton = {
                TextButton(onClick = {
                    sessionScope.launch {
                        // Credentials are cleared before the client state is reset, and both run
                        // in a coroutine scope tied to this composition.
                        repository.clearCredentials()
                        ClientState.reset()
                    }
                }) { Text("重新登录") }
            },
            dismissButton = {
                TextButton(onClick = { expiredDismissed.value = true }) { Text("暂不") }
            },
        )
    }
    // Holds the last token that was actually checked. If the token goes A, then "__loading__",
    // then A again, the effect restarts but skips the second A.
    val tokenChecked = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(token) {
        // The loading placeholder returns before tokenChecked is written, so the real value that
        // follows is still checked.
        if (token == "__loading__" || token == tokenChecked.value) return@LaunchedEffect
        tokenChecked.value = token
        repository.migrateCredentials()
        // Token 为空 → 强制跳到登录页，而不是停在默认入口
        // Presence and device status are reported for as long as a session is signed in.
        if (token.isEmpty()) {
            PeerStatusReporter.stop()
            val currentRoute = navController.currentDestination?.route
            if (currentRoute != "login") {
                navController.navigate("login") {
                    // Popping up to the graph root inclusively empties the whole back stack, so
                    // back cannot reach screens from the old session.
                    popUpTo(navController.graph.id) { inclusive = true }
                    launchSingleTop = true
                }
            }
        } else {
            PeerStatusReporter.start(context)
            try {
                // The response body is ignored; only whether the request succeeds or throws
                // decides what happens next.
                LiveApi.request("auth/me", token)
                val currentRoute = navController.currentDestination?.route
                if (currentRoute == "login" || currentRoute == "register") {
                    navController.navigate("home") {
                        // Login is removed from the stack along with everything above it, so back
                        // from home does not return to login or register.
                        popUpTo("login") { inclusive = true }
                        launchSingleTop = true
                    }
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: LiveFailure) {
                // Only a 401 clears the stored credentials. Any other status leaves the user
                // signed in on the current screen.
                if (error.status == 401) repository.clearCredentials()
            } catch (_: Exception) {
                // Token check failed — keep current screen, do not clear credentials
            }
        }
    }

    // Gating on the placeholder makes sure StartupRoute holds the real token before the host reads
    // its start destination for the first time.
    if (token != "__loading__") {
        // Record the token, then render navigation
        StartupRoute.setToken(token)
        SynoNixNavHost(navController, repository)
    }
}

@Composable
fun SynoNixNavHost(
    navController: NavHostController,
    repository: PrefsRepository,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // New content fades and slides in, old content fades out.
    NavHost(
        navController = navController,
        // Read once for this host: a later sign-in or sign-out must not swap the graph under it.
        startDestination = remember(navController) { StartupRoute.startDestination },
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        enterTransition = {
            fadeIn(tween(300)) + slideInHorizontally(tween(300)) { it / 4 }
        },
        exitTransition = {
            fadeOut(tween(300))
        },
        popEnterTransition = {
            fadeIn(tween(300))
        },
        popExitTransition = {
            fadeOut(tween(300)) + slideOutHorizontally(tween(300)) { it / 4 }
        },
    ) {
        composable("login") {
            // Successful login replaces the login entry with home. Register, nearby and support
            // are pushed on top of login, so back returns to it.
            LoginScreen(repository, { navController.navigate("register") }, { navController.navigate("home") { popUpTo("login") { inclusive = true } } }, { navController.navigate("nearby") }, { navController.navigate("support") })
        }
        composable("register") {
            RegisterScreen(repository, { navController.safeBack() }, { navController.navigate("home") { popUpTo("login") { inclusive = true }; launchSingleTop = true } })
        }
        composable("home") {
            // Chat routes are built by Routes.chatDetail, and the contact-manage route URI-encodes
            // the account so characters such as "/" cannot break the path pattern.
            MainScreen(repository, { contact, displayName -> navController.navigate(Routes.chatDetail(contact, displayName)) }, { navController.navigate("support") }, { navController.navigate("profile_edit") }, { navController.navigate("settings") }, { account -> navController.navigate("contact_manage/${Uri.encode(account)}") })
        }
        composable("chat") {
            ChatDetailScreen(repository, "", "离线聊天", { navController.safeBack() })
        }
        composable("chat_detail/{contact}/{displayName}") { backStack ->
            val contact = backStack.arguments?.getString("contact")?.let { Uri.decode(it) } ?: ""
            val displayName = backStack.arguments?.getString("displayName")?.let { Uri.decode(it) } ?: contact
            EnhancedLiveChatDetail(
                repository = repository,
                contact = contact,
                displayName = displayName,
                onBack = { navController.safeBack() },
                onContactManage = { navController.navigate("contact_manage/${Uri.encode(contact)}") },
            )
        }
        composable("contact_manage/{account}") { backStack ->
            val account = backStack.arguments?.getString("account") ?: ""
            ContactManageScreen(repository, account, { navController.safeBack() })
        }
        composable("nearby") {
            NearbyDirectScreen { navController.safeBack() }
        }
        composable("support") {
            SupportScreen { navController.safeBack() }
        }
        composable("profile_edit") {
            ProfileEditScreen(repository) { navController.safeBack() }
        }
        composable("settings") {
            SettingsScreen(repository, onLogout = {
                navController.navigate("login") {
                    // Logout pops home and everything above it, leaving login as the visible
                    // entry.
                    popUpTo("home") { inclusive = true }
                }
            }) { navController.safeBack() }
        }
    }
}

// Pops only if the current entry is resumed and there's something to pop.
private fun NavHostController.safeBack() {
    val current = currentBackStackEntry ?: return
    // During a transition the entry is not yet resumed, so a second quick back tap is ignored
    // rather than popping an extra screen.
    if (current.lifecycle.currentState != Lifecycle.State.RESUMED) return
    // With no previous entry, a pop would leave the host empty, so the request is dropped.
    if (previousBackStackEntry == null) return
    popBackStack()
}
