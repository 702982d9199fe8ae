package com.synonix.app.mesh

private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

private fun String.hexToBytes(): ByteArray {
    // Anything but exactly 16 characters yields eight zero bytes rather than throwing.
    if (length != 16) return ByteArray(8)
    return ByteArray(8) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
