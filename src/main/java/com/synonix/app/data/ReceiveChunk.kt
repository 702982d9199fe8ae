/*
 * Fetches the raw bytes of chunk i for the URL-encoded file id.
 */
package com.synonix.app.data

import java.net.URLEncoder

suspend fun receiveChunk(id: String, i: Int, token: String): ByteArray =
    LiveApi.blob("files/chunk?id=${URLEncoder.encode(id, "UTF-8")}&index=$i", token)
