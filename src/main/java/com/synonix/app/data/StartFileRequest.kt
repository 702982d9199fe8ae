/*
 * Sends a caller-built body to files/start; errors throw rather than return Result.
 */
package com.synonix.app.data

import org.json.JSONObject

suspend fun startFileRequest(
    token: String,
    request: JSONObject,
): JSONObject = LiveApi.request("files/start", token, request)
