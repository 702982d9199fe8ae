package com.synonix.app

/**
 * Holder pairing an integer status with a body string.
 */
internal data class NetworkResult(val status: Int, val body: String)
