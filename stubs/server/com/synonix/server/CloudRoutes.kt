/*
 * Stand-in for the chat server's cloud drive endpoints: the ZJRawCloud drive and its plan. Billing
 * stands unpaid here: applying makes a pending order that nothing on the server pays, no trial is
 * granted and the quota stays as it is.
 */
package com.synonix.server

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** A file on a cloud drive. */
class CloudItem(val id: String, val name: String, val data: ByteArray, val createdAt: String) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("bytes", data.size.toLong()).put("createdAt", createdAt)
}

/** One account's cloud drive: whether it is on, its files (oldest first), its traffic and its plan orders. */
class CloudDrive {
    @Volatile var enabled = false
    val files = CopyOnWriteArrayList<CloudItem>()
    /** Files by the upload's requestId, so a repeated request stores the file once. */
    val requests = ConcurrentHashMap<String, CloudItem>()
    val uploaded = AtomicLong()
    val downloaded = AtomicLong()
    val orders = CopyOnWriteArrayList<JSONObject>()
}

class CloudRoutes(private val server: ChatServer) {
    val drives = ConcurrentHashMap<String, CloudDrive>()

    fun drive(account: Account): CloudDrive = drives.getOrPut(account.account.lowercase()) { CloudDrive() }

    init {
        server.route("cloud/service") {
            drive(me).enabled = body.optBoolean("enabled")
            null
        }
        server.route("cloud/files") {
            val caller = me
            val drive = drive(caller)
            val cloudBytes = drive.files.sumOf { it.data.size.toLong() }
            val attachmentBytes = server.storageRoutes.bytes(caller)
            JSONObject().put("available", true).put("serviceEnabled", drive.enabled).put("readOnly", false)
                .put("files", JSONArray(drive.files.reversed().map { it.json() })).put("quota", QUOTA)
                .put("used", cloudBytes + attachmentBytes).put("cloudBytes", cloudBytes).put("attachmentBytes", attachmentBytes)
                .put("traffic", JSONObject().put("upload", drive.uploaded.get()).put("download", drive.downloaded.get()))
        }
        server.route("cloud/upload") {
            val caller = me
            val drive = enabled(caller)
            drive.requests[param("requestId")]?.let { return@route JSONObject().put("ok", true).put("file", it.json()) }
            if (drive.files.sumOf { it.data.size.toLong() } + server.storageRoutes.bytes(caller) + bytes.size > QUOTA) throw Failure(413, "云盘空间不足")
            val item = CloudItem(UUID.randomUUID().toString(), param("name"), bytes, Instant.now().toString())
            drive.requests[param("requestId")] = item
            drive.files += item
            drive.uploaded.addAndGet(bytes.size.toLong())
            JSONObject().put("ok", true).put("file", item.json())
        }
        server.route("cloud/download") {
            val drive = enabled(me)
            val item = drive.files.firstOrNull { it.id == param("id") } ?: throw Failure(404, "文件不存在或已删除")
            drive.downloaded.addAndGet(item.data.size.toLong())
            item.data
        }
        server.route("cloud/delete") {
            val drive = enabled(me)
            if (!drive.files.removeIf { it.id == param("id") }) throw Failure(404, "文件不存在或已删除")
            null
        }
        server.route("cloud/upgrade") {
            val drive = drive(me)
            if (method == "POST") {
                if (body.optBoolean("trial")) throw Failure(403, "此账号不能领取免费试用")
                if (param("planId") != "extra50-monthly") throw Failure(400, "没有这个套餐")
                if (drive.orders.none { it.getString("status") == "pending" }) drive.orders += JSONObject().put("id", UUID.randomUUID().toString())
                    .put("planId", "extra50-monthly").put("status", "pending").put("reference", "ZJ-%06d".format(drive.orders.size + 1))
                    .put("createdAt", Instant.now().toString())
                return@route JSONObject().put("ok", true).put("order", drive.orders.last())
            }
            JSONObject().put("addon", JSONObject.NULL).put("trial", JSONObject().put("eligible", false).put("used", false).put("months", 1))
                .put("orders", JSONArray(drive.orders))
        }
    }

    private fun enabled(account: Account): CloudDrive = drive(account).takeIf { it.enabled } ?: throw Failure(403, "请先启用云盘")

    companion object {
        /** 5 GB for every account; paying for the 50 GB plan is not handled here. */
        const val QUOTA = 5_368_709_120L
    }
}
