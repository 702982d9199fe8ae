package com.synonix.app.ui

/** The innermost cause of a failure, whose message says what went wrong (reflection wraps the rest). */
internal fun rootCause(error: Throwable): Throwable {
    var root = error
    while (root.cause != null && root.cause !== root) root = root.cause!!
    return root
}
