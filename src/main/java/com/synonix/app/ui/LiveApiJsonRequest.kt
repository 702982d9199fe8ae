package com.synonix.app.ui

import com.synonix.app.data.LiveApi
import org.json.JSONObject

/**
 * A JSON request with its own HTTP method, such as DELETE. Like every write through
 * liveApiRequest it drops the token's cached pages, but only after the request succeeds.
 */
suspend fun liveApiJsonRequest(route: String, token: String, method: String, body: JSONObject? = null): JSONObject =
    LiveApi.request(route, token, body, method).also { PageReadCache.invalidate(token) }
