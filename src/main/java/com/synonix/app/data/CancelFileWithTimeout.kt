/*
 * Runs the cancel call with a 1500 ms limit; null means it timed out.
 */
package com.synonix.app.data

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

suspend fun cancelFileWithTimeout(
    token: String,
    id: String,
): Result<JSONObject>? {
    return withTimeoutOrNull(1500) { cancelFileRequest(token, id) }
}
