/*
 * Builds a new record, passing an erase limit of 0 when erase is off.
 */
package com.synonix.app.ui

import org.json.JSONObject

internal fun createSecureChatRecord(pin: String, question: String, answer: String, erase: Boolean, limit: Int, cloudErase: Boolean): JSONObject =
    SecureChatVault.create(pin, question, answer, if (erase) limit else 0, cloudErase)
