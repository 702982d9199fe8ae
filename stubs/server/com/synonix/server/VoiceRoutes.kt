/*
 * Stand-in for the chat server's voice call endpoints: whether the call service is ready, and the
 * calls the engine page places, answers, ends and rejects. The page's own media path is the host's,
 * so no signalling is kept here.
 */
package com.synonix.server

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class VoiceRoutes(server: ChatServer) {
    /** One call from caller to callee (lower-case accounts); state is ringing, active, ended or rejected. */
    class VoiceCall(val id: String, val caller: String, val callee: String, @Volatile var state: String = "ringing")

    @Volatile var ready = true
    @Volatile var reason = "通话服务维护中"
    /** Newest first. */
    val calls = CopyOnWriteArrayList<VoiceCall>()

    init {
        server.route("webrtc/config") {
            me
            JSONObject().put("ok", true).put("ready", ready).put("reason", if (ready) "" else reason).put("eligible", ready)
        }
        server.route("webrtc/calls") {
            val key = me.account.lowercase()
            if (method == "GET") return@route JSONObject().put("calls", JSONArray().apply {
                for (call in calls.filter { key == it.caller || key == it.callee }) {
                    val peer = server.accounts.getValue(if (key == call.caller) call.callee else call.caller)
                    // Only the callee sees a call ringing; the caller sees it as calling.
                    val state = if (call.state == "ringing" && key == call.caller) "calling" else call.state
                    put(JSONObject().put("id", call.id).put("state", state).put("peer", peer.account).put("peerName", peer.nickname))
                }
            })
            if (!body.has("id")) {
                val peer = server.accounts[param("peer").lowercase()] ?: throw Failure(404, "账号不存在")
                if (peer.account.lowercase() == key) throw Failure(400, "不能呼叫自己")
                val call = VoiceCall(UUID.randomUUID().toString(), key, peer.account.lowercase())
                calls.add(0, call)
                return@route JSONObject().put("ok", true).put("id", call.id)
            }
            val call = calls.firstOrNull { it.id == param("id") && (key == it.caller || key == it.callee) } ?: throw Failure(404, "通话不存在")
            when (param("action")) {
                "accept" -> if (call.state == "ringing" && key == call.callee) call.state = "active"
                "reject" -> if (call.state == "ringing") call.state = "rejected"
                "end" -> if (call.state == "ringing" || call.state == "active") call.state = "ended"
                else -> throw Failure(400, "未知操作")
            }
            JSONObject().put("ok", true).put("state", call.state)
        }
    }
}
