/*
 * Holds one contact's account and display name for a list row.
 */
package com.synonix.app.ui

internal data class ContactRow(val account: String, val name: String)
