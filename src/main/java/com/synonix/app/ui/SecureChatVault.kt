package com.synonix.app.ui

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

/**
 * Local PIN records of secure conversations, one per account and conversation, kept in private
 * preferences. The PIN and the recovery answer are stored only as salted PBKDF2 hashes; the
 * record also holds the recovery question, the failure count, the cooldown end, the failure
 * limit that erases the conversation (0 = never) and whether that erase reaches the server.
 */
object SecureChatVault {
    private const val PREFS = "secure_chat_vault"
    private const val ROUNDS = 120_000

    /** File-safe name for an account and conversation pair that shows neither. */
    fun id(account: String, conv: String): String = MessageDigest.getInstance("SHA-256")
        .digest("$account\n$conv".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun salt(): String = ByteArray(16).also(SecureRandom()::nextBytes).let { Base64.encodeToString(it, Base64.NO_WRAP) }

    private fun hash(secret: String, salt: String): String {
        val spec = PBEKeySpec(secret.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), ROUNDS, 256)
        return try {
            Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, Base64.NO_WRAP)
        } finally {
            spec.clearPassword()
        }
    }

    /** A new record; surrounding spaces of the recovery answer do not count. */
    fun create(pin: String, question: String, answer: String, limit: Int, cloudErase: Boolean): JSONObject {
        val answerSalt = salt()
        return resetPin(JSONObject(), pin)
            .put("question", question)
            .put("answerSalt", answerSalt).put("answerHash", hash(answer.trim(), answerSalt))
            .put("limit", limit).put("cloudErase", cloudErase)
    }

    /** Whether secret matches the PIN, or the recovery answer when recovery is set. */
    fun check(row: JSONObject, secret: String, recovery: Boolean): Boolean {
        val (saltKey, hashKey) = if (recovery) "answerSalt" to "answerHash" else "salt" to "pinHash"
        val stored = row.optString(hashKey)
        if (stored.isEmpty()) return false
        val given = hash(if (recovery) secret.trim() else secret, row.getString(saltKey))
        return MessageDigest.isEqual(stored.toByteArray(), given.toByteArray())
    }

    /** Puts a new PIN under a fresh salt and clears the failure count and cooldown. */
    fun resetPin(row: JSONObject, pin: String): JSONObject {
        val salt = salt()
        return row.put("salt", salt).put("pinHash", hash(pin, salt)).put("failures", 0).put("cooldown", 0)
    }

    fun save(context: Context, account: String, conv: String, row: JSONObject) {
        check(prefs(context).edit().putString(id(account, conv), row.toString()).commit()) { "本机加密设置保存失败" }
    }

    fun read(context: Context, account: String, conv: String): JSONObject? =
        prefs(context).getString(id(account, conv), null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Whether this conversation has a local PIN record. */
    fun protected(context: Context, account: String, conv: String): Boolean =
        prefs(context).contains(id(account, conv))

    /**
     * Drops the record and marks now as the cutoff: messages created up to here stay hidden on
     * this device when the server sends them again.
     */
    fun forget(context: Context, account: String, conv: String) {
        val key = id(account, conv)
        check(prefs(context).edit().remove(key).putString("cutoff.$key", Instant.now().toString()).commit()) { "本机记录删除失败，请重试" }
    }

    /** The createdAt up to which this conversation was erased here, or "" when never. */
    fun cutoff(context: Context, account: String, conv: String): String =
        prefs(context).getString("cutoff.${id(account, conv)}", "").orEmpty()
}
