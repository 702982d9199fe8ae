package com.synonix.app

/**
 * The route the navigation host starts at. The splash forces login once when there is no session
 * or the server refused it; the force is spent when a sign-in brings a new token.
 */
object StartupRoute {
    @Volatile private var loginForced = false
    @Volatile private var token: String? = null

    val startDestination: String
        get() = if (loginForced || token.isNullOrBlank()) "login" else "home"

    fun forceLoginOnce() {
        loginForced = true
        token = null
    }

    fun setToken(token: String) {
        if (loginForced && this.token != null && token.isNotBlank() && token != this.token) loginForced = false
        this.token = token
    }
}
