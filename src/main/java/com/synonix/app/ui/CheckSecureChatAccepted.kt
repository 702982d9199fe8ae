/*
 * Checks the stored record against the recovery answer when recovering, otherwise against the PIN.
 */
package com.synonix.app.ui

import org.json.JSONObject

internal fun checkSecureChatAccepted(current: JSONObject, recovery: Boolean, answer: String, pin: String): Boolean =
    SecureChatVault.check(current, if (recovery) answer else pin, recovery)
