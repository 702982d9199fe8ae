/*
 * Cancels a file by id, returning any thrown failure inside the Result.
 */
package com.synonix.app.data

import org.json.JSONObject

suspend fun cancelFileRequest(token: String, id: String): Result<JSONObject> {
    return runCatching { LiveApi.request("files/cancel", token, JSONObject().put("id", id)) }
}
