package com.synonix.app.ui

import android.content.Context
import org.json.JSONObject

/**
 * Writes current for this account and conversation, same as saveSecureChatCurrentTwo.
 */
internal fun saveSecureChatCurrentOne(context: Context, account: String, conv: String, current: JSONObject) {
    SecureChatVault.save(context, account, conv, current)
}
