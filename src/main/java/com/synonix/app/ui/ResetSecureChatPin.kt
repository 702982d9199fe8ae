/*
 * Resets the record's PIN through the vault and saves the result; a null row throws
 * NullPointerException.
 */
package com.synonix.app.ui

import android.content.Context
import org.json.JSONObject

internal fun resetSecureChatPin(context: Context, account: String, conv: String, row: JSONObject?, pin: String) {
    SecureChatVault.save(context, account, conv, SecureChatVault.resetPin(row!!, pin))
}
