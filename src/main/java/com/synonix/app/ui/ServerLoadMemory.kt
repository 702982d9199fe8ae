package com.synonix.app.ui

/**
 * Internal singleton, so one value is shared across the process.
 */
internal object ServerLoadMemory {
    var value: String = ""
}
