/*
 * Immutable record of a stored file's id, name, byte size and creation time.
 */
package com.synonix.app.ui

data class CloudFile(val id: String, val name: String, val bytes: Long, val createdAt: String)
