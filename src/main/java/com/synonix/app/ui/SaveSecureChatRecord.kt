/*
 * Passes a record unchanged to the vault to store under this account and conversation.
 */
package com.synonix.app.ui

import android.content.Context
import org.json.JSONObject

internal fun saveSecureChatRecord(context: Context, account: String, conv: String, record: JSONObject) {
    SecureChatVault.save(context, account, conv, record)
}
