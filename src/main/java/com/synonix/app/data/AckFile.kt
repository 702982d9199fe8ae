/*
 * Sends the file id to files/ack with the token, returning the JSON reply.
 */
package com.synonix.app.data

import org.json.JSONObject

suspend fun ackFile(token: String, id: String): JSONObject =
    LiveApi.request("files/ack", token, JSONObject().put("id", id))
