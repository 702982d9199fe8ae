/*
 * Immutable mesh state snapshot; the defaults describe a stopped session with no peers or
 * messages.
 */
package com.synonix.app.mesh

data class MeshUiState(
    val status: String = "准备近距离通讯",
    val peerCount: Int = 0,
    val nickname: String = "SynoNix",
    val messages: List<MeshChatMessage> = emptyList(),
    val peers: List<MeshPeer> = emptyList(),
    val running: Boolean = false,
)
