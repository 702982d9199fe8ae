/*
 * Holds one contact search result: account, handle, email hint and existence flag.
 */
package com.synonix.app.ui

data class SearchContact(
    val account: String,
    val handle: String,
    val emailHint: String,
    val exists: Boolean
)
