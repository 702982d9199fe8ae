/*
 * Returns the vault's stored record for this account and conversation, or null.
 */
package com.synonix.app.ui

import android.content.Context
import org.json.JSONObject

internal fun readSecureChatPin(context: Context, account: String, conv: String): JSONObject? =
    SecureChatVault.read(context, account, conv)
