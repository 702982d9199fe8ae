/*
 * Keeps each account's conversation messages as a JSON array file under the app's files directory,
 * named through SecureChatVault.id. read returns the stored rows, minus any at or before the
 * vault's cutoff. merge folds new messages in, drops rows at or before the local cutoff and at the
 * remote boundary, keeps the newest 5,000 and replaces the file atomically. erase removes the
 * conversation's attachment files, preview entries and open copies, then the message file and the
 * vault record.
 */
package com.synonix.app.ui

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

object SecureChatCache {
    private fun file(context: Context, account: String, conv: String) =
        File(
            File(
                context.filesDir,
                "encrypted-chat-cache"
            ).apply { mkdirs() },
            SecureChatVault.id(
                account,
                conv
            ) + ".json"
        )

    /**
     * A missing or unparsable file reads as empty. Cutoffs compare createdAt as plain strings, so
     * with cut "B" a row at "B" is dropped and one at "C" kept.
     */
    fun read(
        context: Context,
        account: String,
        conv: String
    ): List<JSONObject> = runCatching {
        JSONArray(file(context, account, conv).readText())
    }.getOrDefault(JSONArray()).let { values ->
        val cut = SecureChatVault.cutoff(context, account, conv)
        (0 until values.length())
            .mapNotNull(values::optJSONObject)
            .filterNot { cut.isNotBlank() && it.optString("createdAt") <= cut }
    }

    @Synchronized
    fun merge(
        context: Context,
        account: String,
        conv: String,
        messages: List<JSONObject>,
        boundary: JSONObject?
    ): List<JSONObject> {
        val cut = SecureChatVault.cutoff(context, account, conv)
        val remoteCut = boundary?.optString("at").orEmpty()
        val remoteIds = boundary?.optJSONArray("ids")?.let { values ->
            (0 until values.length()).map(values::optString)
        }.orEmpty().toSet()
        // associateBy keeps the last row per id, so incoming messages replace cached ones with the
        // same id; a row without an id throws. With remoteCut "T" and ids {a}: a row at "S" goes,
        // "T"/a goes, "T"/b stays and "U" stays.
        val rows = (read(context, account, conv) + messages)
            .associateBy { it.getString("id") }
            .values
            // Drop messages at or before the local cutoff, and those before the
            // remote boundary or listed as already seen at it.
            .filterNot { item ->
                cut.isNotBlank() && item.optString("createdAt") <= cut ||
                    remoteCut.isNotBlank() && item.optString("createdAt") <= remoteCut &&
                    (
                        item.optString("createdAt") != remoteCut ||
                            remoteIds.contains(item.optString("id"))
                        )
            }
            .sortedBy { item -> item.optString("createdAt") }
            .takeLast(5_000)
        val target = file(context, account, conv)
        // Writing to a temp file, syncing it to disk and then renaming keeps a crash from leaving
        // a half-written cache.
        val next = File(target.parentFile, target.name + ".tmp")
        FileOutputStream(next).use { stream ->
            stream.write(
                JSONArray(rows).toString().toByteArray(Charsets.UTF_8)
            )
            stream.fd.sync()
        }
        // If the rename fails this throws, and the previous file stays in place.
        check(next.renameTo(target)) { "本机消息缓存保存失败" }
        return rows
    }

    fun erase(context: Context, account: String, conv: String) {
        // read already drops rows at or before the cutoff, so attachments of those rows are found
        // only through the header scan below.
        val rows = read(context, account, conv)
        // SecureFile is a Kotlin object reached by reflection through its INSTANCE field.
        val secure = Class.forName("com.synonix.app.data.SecureFile")
        val owner = secure.getField("INSTANCE").get(null)
        val cacheDirectory = secure.getMethod(
            "directory",
            Context::class.java,
            String::class.java
        ).invoke(owner, context, account) as File
        val ids = mutableSetOf<String>()
        rows.mapNotNullTo(ids) {
            it.optJSONObject("attachment")?.optString("id")
        }
        // Also collect stored attachments whose header names this conversation.
        cacheDirectory.listFiles().orEmpty()
            .filter {
                // A stored attachment's id is its file name without the zjf extension.
                it.isFile && it.extension == "zjf"
            }
            .forEach { item ->
                val header = runCatching {
                    secure.getMethod(
                        "header",
                        File::class.java
                    ).invoke(owner, item) as JSONObject
                }.getOrNull()
                // Files whose header cannot be read yield null and are skipped.
                if (header?.optString("conversationId") == conv) {
                    ids += item.nameWithoutExtension
                }
            }
        // The pattern drops empty ids and any containing characters beyond letters, digits,
        // underscore and hyphen.
        ids.filter {
            it.matches(
                Regex("[A-Za-z0-9_-]{1,100}")
            )
        }.forEach { id ->
            val cached = secure.getMethod(
                "cached",
                Context::class.java,
                String::class.java,
                String::class.java
            ).invoke(owner, context, account, id) as File
            // A failed delete throws and stops erase before the message file goes, so a retry can
            // still find these ids.
            check(!cached.exists() || cached.delete()) { "部分本机附件未能删除，请重试" }
            forgetAttachmentPreview(account, id)
            // Open copies are matched by the id followed by a hyphen at the start of their names.
            File(context.cacheDir, "attachment-open")
                .listFiles()
                .orEmpty()
                .filter { it.name.startsWith("$id-") }
                .forEach { copy ->
                    check(copy.delete()) { "附件临时副本清理失败，请重试" }
                }
        }
        val target = file(context, account, conv)
        check(!target.exists() || target.delete()) { "本机记录删除失败，请重试" }
        // The vault record is cleared only after every file above is removed.
        SecureChatVault.forget(context, account, conv)
    }
}
