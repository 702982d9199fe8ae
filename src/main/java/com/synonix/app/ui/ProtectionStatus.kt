/*
 * Holds five protection flags, all false by default, private to this file.
 */
package com.synonix.app.ui

private data class ProtectionStatus(
    val appEnabled: Boolean = false,
    val systemAllowed: Boolean = false,
    val background: Boolean = false,
    val batteryExempt: Boolean = false,
    val restricted: Boolean = false
)
