package com.synonix.app

/**
 * File-private holder pairing an integer status with a body string.
 */
private data class NetworkResult(val status: Int, val body: String)
