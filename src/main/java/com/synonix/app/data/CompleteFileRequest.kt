/*
 * Marks a file complete by id; errors throw rather than return a Result.
 */
package com.synonix.app.data

import org.json.JSONObject

suspend fun completeFileRequest(token: String, id: String): JSONObject {
    return LiveApi.request("files/complete", token, JSONObject().put("id", id))
}
