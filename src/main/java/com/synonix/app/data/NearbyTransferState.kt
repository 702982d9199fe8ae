/*
 * Immutable transfer snapshot of status text, messages and busy flag, with starting defaults.
 */
package com.synonix.app.data

data class NearbyTransferState(
    val status: String = "等待离线连接",
    val messages: List<NearbyMessage> = emptyList(),
    val busy: Boolean = false
)
