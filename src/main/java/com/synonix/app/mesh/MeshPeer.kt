/*
 * A nearby peer by hex id; encrypted means a Noise session exists.
 */
package com.synonix.app.mesh

data class MeshPeer(
    val id: String,
    val nickname: String,
    val encrypted: Boolean = false
)
