/*
 * One chat entry as shown in the UI and saved to JSON; a null peerId marks a public text message.
 */
package com.synonix.app.mesh

data class MeshChatMessage(
    val id: String,
    val sender: String,
    val text: String,
    val mine: Boolean,
    val timestamp: Long,
    val peerId: String? = null,
    val privateMessage: Boolean = false,
    val mediaPath: String? = null,
    val mediaMime: String? = null,
    val mediaName: String? = null
)
