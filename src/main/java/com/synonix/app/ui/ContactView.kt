/*
 * Holds one contact's display fields as immutable values, with the underlying record kept untyped
 * in source.
 */
package com.synonix.app.ui

internal data class ContactView(
    val source: Any,
    val account: String,
    val title: String,
    val nickname: String,
    val online: Boolean,
    val starred: Boolean,
    val blocked: Boolean,
    val remark: String,
    val group: String,
    val avatarVersion: String
)
