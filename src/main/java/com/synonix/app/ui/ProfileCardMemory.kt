/*
 * Holds the current user's profile state in process memory and backs parts of it with on-device
 * storage. Nickname and five-digit tag are saved per account in shared preferences by saveIdentity
 * and read back by loadIdentity. Avatars sit in a concurrent in-memory map, with a JPEG file in
 * the cache directory behind it; avatar reads them and putAvatar writes them. shouldSync limits
 * how often each token syncs, using its own map of timestamps.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

object ProfileCardMemory {
    val userTag = MutableStateFlow("")
    val displayAccountType = MutableStateFlow("")
    @Volatile var account: String = ""
    @Volatile var nickname: String = ""
    @Volatile var bio: String = ""
    @Volatile var privateProfile: String = ""
    private val avatars = ConcurrentHashMap<String, Bitmap>()
    private val syncedAt = ConcurrentHashMap<String, Long>()

    fun loadIdentity(context: Context, account: String) {
        if (account.isBlank()) return
        val prefs = context.getSharedPreferences("synonix_profile_identity", Context.MODE_PRIVATE)
        val storedNickname = prefs.getString("nickname_$account", "").orEmpty()
        val storedTag = prefs.getString("tag_$account", "").orEmpty()
        // A stored nickname only fills in a nickname that is not known yet.
        if (storedNickname.isNotBlank() && nickname.isBlank()) nickname = storedNickname
        // A tag that is not exactly five digits, such as "1234" or an empty string, leaves userTag
        // as it is.
        if (storedTag.matches(Regex("\\d{5}"))) userTag.value = storedTag
    }

    fun saveIdentity(context: Context, account: String, resolvedNickname: String, tag: String) {
        if (account.isBlank()) return
        if (resolvedNickname.isNotBlank()) nickname = resolvedNickname
        if (tag.matches(Regex("\\d{5}"))) userTag.value = tag
        // Memory is updated only with valid values, but preferences store the raw arguments, even
        // blank ones; loadIdentity filters them again on read.
        context.getSharedPreferences("synonix_profile_identity", Context.MODE_PRIVATE)
            .edit()
            .putString("nickname_$account", resolvedNickname)
            .putString("tag_$account", tag)
            .apply()
    }

    // The cache file name is the hex SHA-256 of the account.
    private fun avatarFile(context: Context, account: String): File {
        val key = MessageDigest.getInstance("SHA-256")
            .digest(account.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(context.cacheDir, "profile-avatar-$key.jpg")
    }

    fun avatar(context: Context, account: String): Bitmap? {
        if (account.isBlank()) return null
        // On a map miss the file is decoded; a missing or failing file gives null and nothing is
        // cached, while a decoded bitmap is cached so later calls skip the disk.
        return avatars[account] ?: runCatching {
            avatarFile(context, account)
                .takeIf { it.exists() }
                ?.let { BitmapFactory.decodeFile(it.absolutePath) }
        }.getOrNull()?.also { avatars[account] = it }
    }

    fun putAvatar(context: Context, account: String, bitmap: Bitmap?) {
        if (account.isBlank() || bitmap == null) return
        // The map is set before the disk write, so this process still gets the bitmap if the write
        // fails.
        avatars[account] = bitmap
        runCatching {
            val target = avatarFile(context, account)
            val temporary = File(target.absolutePath + ".tmp")
            temporary.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            // If the rename fails, the temporary file is copied over the target and then deleted.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, true)
                temporary.delete()
            }
        }
    }

    // Allows at most one sync per token every five minutes.
    fun shouldSync(token: String, now: Long = System.currentTimeMillis()): Boolean {
        // A token with no entry counts as last synced at 0; for example, synced at 1,000,000 and
        // now 1,200,000 gives 200,000 < 300,000, so the result is false.
        if (now - (syncedAt[token] ?: 0L) < 300_000) return false
        syncedAt[token] = now
        return true
    }
}
