package com.synonix.app

/** What the splash's session check against the server gave. */
internal enum class StartupResult { Online, Retry, LoginFailed }
