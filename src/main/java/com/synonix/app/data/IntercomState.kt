/*
 * Immutable intercom status: display message, pairing code, local and peer confirmation flags, and
 * talking and receiving flags.
 */
package com.synonix.app.data

data class IntercomState(
    val message: String = "连接同一 Wi-Fi 或手机热点后开始",
    val code: String = "",
    val localConfirmed: Boolean = false,
    val peerConfirmed: Boolean = false,
    val talking: Boolean = false,
    val receiving: Boolean = false
) {
    /**
     * A blank code keeps this false even after both sides confirm.
     */
    val ready: Boolean get() = code.isNotBlank() && localConfirmed && peerConfirmed
}
