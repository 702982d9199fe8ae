/*
 * Holds a profile's private fields, each defaulting to empty or false.
 */
package com.synonix.app.ui

internal data class PrivateProfileDetails(
    val gender: String = "",
    val birthday: String = "",
    val hideBirthday: Boolean = false,
    val emails: String = "",
    val phones: String = ""
)
