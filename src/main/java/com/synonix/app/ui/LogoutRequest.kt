/*
 * Posts an empty JSON body to auth/logout, reading the token's value at call time.
 */
package com.synonix.app.ui

import androidx.compose.runtime.State
import com.synonix.app.data.LiveApi
import org.json.JSONObject

suspend fun logoutRequest(token: State<String>) = LiveApi.request("auth/logout", token.value, JSONObject())
