package com.synonix.app.ui

import org.json.JSONObject

/** A secure conversation's message as the server and this device's cache hold it, with its text decrypted here. */
data class SecureDisplayMessage(val json: JSONObject, val text: String)
