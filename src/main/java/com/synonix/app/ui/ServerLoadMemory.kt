package com.synonix.app.ui

/**
 * File-private singleton, so one value is shared across the process.
 */
private object ServerLoadMemory {
    var value: String = ""
}
