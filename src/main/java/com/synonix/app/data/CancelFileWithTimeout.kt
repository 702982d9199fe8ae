package com.synonix.app.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

suspend fun cancelFileWithTimeout(
    token: String,
    id: Ref.ObjectRef<String>,
): Result<JSONObject>? {
    // Null means no reply within 1500 ms; a failure Result means the request itself threw.
    return withTimeoutOrNull(1500) { cancelFileRequest(token, id) }
}
