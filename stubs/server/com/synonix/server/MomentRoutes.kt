/*
 * Stand-in for the chat server's moment endpoints: moments (feed, publish, like, comment, audience,
 * mute, subscribe, images), their reports and moment private messages.
 */
package com.synonix.server

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class MomentRoutes(private val server: ChatServer) {
    class Moment(
        val id: String,
        val author: String,
        val caption: String,
        @Volatile var audience: String,
        @Volatile var allowDownload: Boolean,
        val blurred: Boolean,
        val image: ByteArray?,
        val width: Int,
        val height: Int,
        val createdAt: Long,
    ) {
        val likes: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** Each comment: id, account, handle, text, createdAt. */
        val comments = CopyOnWriteArrayList<JSONObject>()
    }

    /** A private-message request from one account to another, before they chat. */
    class PrivateRequest(val from: String, val to: String, val momentId: String) {
        @Volatile var accepted = false
        /** Each message: id, from, content. */
        val messages = CopyOnWriteArrayList<JSONObject>()
    }

    val moments = ConcurrentHashMap<String, Moment>()
    /** Subscribed author keys by viewer key. */
    val subscriptions = ConcurrentHashMap<String, MutableSet<String>>()
    /** Private requests by "from|to". */
    val requests = ConcurrentHashMap<String, PrivateRequest>()

    init {
        server.route("moments") {
            val viewer = me.account.lowercase()
            if (method == "POST") return@route publish(viewer, body)
            val scope = query["scope"] ?: "public"
            val author = query["author"]?.lowercase()
            val id = query["id"]
            val rows = moments.values.filter { visible(server, it, viewer) }.filter {
                when {
                    id != null -> it.id == id
                    author != null -> it.author == author
                    else -> when (scope) {
                        "public" -> it.audience == "public"
                        "friends" -> it.author == viewer || server.accounts[viewer]?.contacts?.containsKey(it.author) == true
                        "mine" -> it.author == viewer
                        "liked" -> viewer in it.likes
                        "commented" -> it.comments.any { c -> c.getString("account") == viewer }
                        "all" -> true
                        else -> false
                    }
                }
            }.filter { it.author == viewer || id != null || author != null || it.author !in me.mutedAuthors }
                .sortedByDescending { it.createdAt }
            JSONObject().put("moments", JSONArray(rows.map { row(server, it, viewer) }))
        }
        server.route("moments/like") {
            val viewer = me.account.lowercase()
            val moment = find(server, viewer)
            if (!moment.likes.add(viewer)) moment.likes.remove(viewer)
            else if (moment.author != viewer) server.inboxRoutes.post(moment.author, "moment-like", "动态点赞", me.nickname + " 赞了你的动态", me)
            null
        }
        server.route("moments/comment") {
            val viewer = me.account.lowercase()
            val moment = find(server, viewer)
            val text = param("text").trim()
            if (text.length > 300) throw Failure(400, "评论最多 300 字")
            moment.comments += JSONObject().put("id", UUID.randomUUID().toString()).put("account", viewer)
                .put("handle", me.nickname).put("text", text).put("createdAt", System.currentTimeMillis())
            if (moment.author != viewer) server.inboxRoutes.post(moment.author, "moment-comment", "动态评论", me.nickname + "：" + text, me)
            null
        }
        server.route("moments/delete") { moments.remove(own(server, me.account.lowercase()).id); null }
        server.route("moments/audience") {
            val audience = param("audience")
            if (audience != "public" && audience != "friends") throw Failure(400, "可见范围无效")
            own(server, me.account.lowercase()).audience = audience
            null
        }
        server.route("moments/permissions") {
            own(server, me.account.lowercase()).allowDownload = body.optBoolean("allowDownload")
            null
        }
        server.route("moments/subscribe") {
            toggle(subscriptions, me.account.lowercase(), author(server), body.optBoolean("subscribed"))
            null
        }
        server.route("moments/mute-author") {
            val author = author(server)
            if (body.optBoolean("muted")) me.mutedAuthors.add(author) else me.mutedAuthors.remove(author)
            null
        }
        server.route("moments/image") {
            val image = find(server, me.account.lowercase()).image ?: throw Failure(404, "这条动态没有图片")
            JSONObject().put("image", Base64.getEncoder().encodeToString(image))
        }
        server.route("moments/download") {
            val viewer = me.account.lowercase()
            val moment = find(server, viewer)
            if (!moment.allowDownload && moment.author != viewer) throw Failure(403, "作者未允许下载图片")
            JSONObject().put("image", Base64.getEncoder().encodeToString(moment.image ?: throw Failure(404, "这条动态没有图片")))
        }
        server.route("moments/avatar") {
            me
            val avatar = server.accounts[param("account").lowercase()]?.avatar?.takeIf { it.isNotEmpty() } ?: throw Failure(404, "没有头像")
            JSONObject().put("avatar", avatar)
        }
        server.route("moment-private") {
            val viewer = me.account.lowercase()
            val peer = param("account").lowercase()
            val request = requests["$viewer|$peer"] ?: requests["$peer|$viewer"]
            JSONObject().put("canChat", me.contacts.containsKey(peer)).put("request", request?.let { view(it, viewer) } ?: JSONObject.NULL)
        }
        server.route("moment-private/send") {
            val viewer = me.account.lowercase()
            val peer = param("peer").lowercase()
            if (server.accounts[peer] == null) throw Failure(404, "账号不存在")
            val message = body.optJSONObject("message") ?: throw Failure(400, "缺少参数 message")
            val content = message.optString("content").trim()
            if (content.isBlank() || content.length > 500) throw Failure(400, "私信内容须为 1-500 字")
            val request = requests["$peer|$viewer"] ?: requests.getOrPut("$viewer|$peer") { PrivateRequest(viewer, peer, body.optString("momentId")) }
            val id = message.optString("id").ifBlank { "mpm_" + param("requestId") }
            if (request.messages.none { it.getString("id") == id }) {
                if (!request.accepted && request.messages.count { it.getString("from").lowercase() == viewer } >= 5) throw Failure(403, "对方确认前最多发送5条私信")
                request.messages += JSONObject().put("id", id).put("from", me.account).put("content", content)
                server.inboxRoutes.post(peer, "moment-private", "动态私信", me.nickname + "：" + content, me)
            }
            view(request, viewer)
        }
        server.route("moment-private/accept") {
            val viewer = me.account.lowercase()
            val request = requests["${param("account").lowercase()}|$viewer"] ?: throw Failure(404, "没有待处理的私信")
            request.accepted = true
            view(request, viewer)
        }
    }

    /** A moment report (POST reports with type moment); a second one from the same reporter returns the pending one. */
    fun report(call: Call): JSONObject = with(call) {
        val reporter = me.account.lowercase()
        val reason = param("reason").trim()
        if (reason.length < 2) throw Failure(400, "请填写举报原因")
        val target = param("targetId")
        val reports = server.contactRoutes.reports
        reports.values.firstOrNull { it["reporter"] == reporter && it.optString("targetId") == target && it["status"] == "pending" }
            ?.let { return JSONObject().put("report", it).put("duplicate", true) }
        val id = "R%06d".format(reports.size + 1)
        reports[id] = JSONObject().put("id", id).put("type", "moment").put("targetId", target).put("reporter", reporter)
            .put("reason", reason).put("status", "pending")
        JSONObject().put("report", reports[id]).put("duplicate", false)
    }

    private fun publish(viewer: String, body: JSONObject): JSONObject {
        val caption = body.optString("caption").trim()
        val image = body.optString("image").takeIf { it.isNotBlank() }?.let { Base64.getMimeDecoder().decode(it) }
        if (caption.isBlank() && image == null) throw Failure(400, "请填写内容或选择图片")
        if (caption.length > 500) throw Failure(400, "内容最多 500 字")
        val audience = body.optString("audience", "friends").takeIf { it == "public" } ?: "friends"
        val moment = Moment(
            UUID.randomUUID().toString(), viewer, caption, audience, body.optBoolean("allowDownload"),
            image != null && body.optBoolean("blurred"), image, body.optInt("imageWidth", 1), body.optInt("imageHeight", 1),
            System.currentTimeMillis(),
        )
        moments[moment.id] = moment
        return JSONObject().put("ok", true).put("id", moment.id)
    }

    /** Own moments, public ones, and friends-only ones of contacts. */
    private fun visible(server: ChatServer, moment: Moment, viewer: String): Boolean =
        moment.author == viewer || moment.audience == "public" || server.accounts[moment.author]?.contacts?.containsKey(viewer) == true

    private fun Call.find(server: ChatServer, viewer: String): Moment =
        moments[param("id")]?.takeIf { visible(server, it, viewer) } ?: throw Failure(404, "动态已删除或您无权查看")

    private fun Call.own(server: ChatServer, viewer: String): Moment =
        find(server, viewer).takeIf { it.author == viewer } ?: throw Failure(403, "只能修改自己的动态")

    private fun Call.author(server: ChatServer): String =
        param("account").lowercase().takeIf { server.accounts.containsKey(it) } ?: throw Failure(404, "账号不存在")

    private fun toggle(map: ConcurrentHashMap<String, MutableSet<String>>, viewer: String, author: String, on: Boolean) {
        val set = map.getOrPut(viewer) { ConcurrentHashMap.newKeySet() }
        if (on) set.add(author) else set.remove(author)
    }

    private fun row(server: ChatServer, moment: Moment, viewer: String): JSONObject {
        val author = server.accounts[moment.author]
        return JSONObject().put("id", moment.id).put("account", author?.account ?: moment.author)
            .put("handle", author?.nickname ?: moment.author).put("caption", moment.caption).put("createdAt", moment.createdAt)
            .put("hasImage", moment.image != null).put("imageVersion", moment.id).put("imageWidth", moment.width).put("imageHeight", moment.height)
            .put("avatarVersion", author?.avatar?.takeIf { it.isNotEmpty() }?.hashCode()?.toString() ?: "")
            .put("blurred", moment.blurred).put("audience", moment.audience).put("likedByMe", viewer in moment.likes)
            .put("likeCount", moment.likes.size).put("mine", moment.author == viewer).put("allowDownload", moment.allowDownload)
            .put("subscribed", subscriptions[viewer]?.contains(moment.author) == true)
            .put("comments", JSONArray(moment.comments.map { JSONObject(it.toString()).apply { remove("account") } }))
    }

    /** A request as its viewer sees it: incoming when the other side sent it. */
    private fun view(request: PrivateRequest, viewer: String): JSONObject =
        JSONObject().put("accepted", request.accepted).put("incoming", request.to == viewer).put("momentId", request.momentId)
            .put("remaining", if (request.accepted) 0 else (5 - request.messages.count { it.getString("from").lowercase() == request.from }).coerceAtLeast(0))
            .put("messages", JSONArray(request.messages))
}
