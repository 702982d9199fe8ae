/*
 * Immutable comment value with a String id and a creation time.
 */
package com.synonix.app.moments

data class MomentComment(
    val id: String,
    val handle: String,
    val text: String,
    val createdAt: Long,
)
