/*
 * One mesh packet before encoding or after decoding; ttl counts relay hops left, starting at 7.
 */
package com.synonix.app.mesh

data class MeshPacket(
    val version: Int = 1,
    val type: Int,
    val senderId: ByteArray,
    val recipientId: ByteArray? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val payload: ByteArray,
    val signature: ByteArray? = null,
    val ttl: Int = 7
)
