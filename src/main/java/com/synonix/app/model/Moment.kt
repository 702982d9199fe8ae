/*
 * Immutable moment value that holds an id, text and a time.
 */
package com.synonix.app.model

data class Moment(
    val id: Long,
    val text: String,
    val time: Long,
)
