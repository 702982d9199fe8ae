package com.synonix.app.ui

import android.content.Context
import org.json.JSONObject

/**
 * Writes current for this account and conversation, same as saveSecureChatCurrentOne.
 */
internal fun saveSecureChatCurrentTwo(context: Context, account: String, conv: String, current: JSONObject) {
    SecureChatVault.save(context, account, conv, current)
}
