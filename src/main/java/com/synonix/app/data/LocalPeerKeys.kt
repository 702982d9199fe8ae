/*
 * Bundles a peer address and session string with separate sending and receiving key bytes.
 */
package com.synonix.app.data

import java.net.InetAddress

data class LocalPeerKeys(
    val address: InetAddress,
    val session: String,
    val sendKey: ByteArray,
    val receiveKey: ByteArray
)
