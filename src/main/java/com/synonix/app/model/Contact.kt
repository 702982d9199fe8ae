/*
 * Immutable contact value; equality and copy come from the data class.
 */
package com.synonix.app.model

data class Contact(
    val name: String,
    val online: Boolean,
    val addedAt: Long,
)
