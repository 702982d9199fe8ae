/*
 * Caches JSON read results per token hash and route for a route-dependent lifetime, returning
 * parses of stored strings. Reads of one key serialize on one of 16 mutexes, and the entries
 * monitor guards both maps. invalidate bumps a session generation so fetches already underway are
 * not stored.
 */
package com.synonix.app.ui

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.security.MessageDigest

/** 按会话和路由短时缓存页面读取得到的 JSON 结果。 */
internal object PageReadCache {
  /** 令牌为空或路由不缓存时直接读取；force 为 true 时跳过已缓存的结果。 */
  suspend fun read(
    route: String,
    token: String,
    force: Boolean = false,
    fetch: suspend () -> JSONObject
  ): JSONObject {
    val life = lifetime(route)
    if (life == 0L || token.isBlank()) return fetch()
    // 以令牌的 SHA-256 作为会话键，缓存键中不保存令牌本身。
    val session = this.session(token) + ":"
    val key = session + route
    // Masking the sign bit keeps the index within 0..15 for negative hash codes.
    val lock = locks[(key.hashCode() and Int.MAX_VALUE) % locks.size]
    lock.withLock {
      val now = android.os.SystemClock.elapsedRealtime()
      val hit = synchronized(entries) { entries[key] }
      // With a 60_000 ms lifetime, an entry saved at elapsedRealtime 10_000 is served while now is
      // below 70_000.
      if (!force && hit != null && now - hit.savedAt < life)
        return JSONObject(hit.json)
      val generation = synchronized(entries) { generations[session] ?: 0L }
      // fetch 的异常直接抛给调用方，不回退到已过期的结果。
      val fetched = fetch()
      val fetchedJson = fetched.toString()
      if (fetchedJson.length <= 2_000_000) synchronized(entries) {
        // 读取期间被 invalidate 过的结果不写入缓存。
        if (generation == (generations[session] ?: 0L)) {
          entries[key] = Entry(fetchedJson, android.os.SystemClock.elapsedRealtime())
          // The first key is the earliest inserted, so the oldest entries go until at most 160
          // remain, totaling 12,000,000 JSON characters or less.
          while (entries.size > 160 || entries.values.sumOf { it.json.length.toLong() } > 12_000_000L)
            entries.remove(entries.keys.first())
        }
      }
      return fetched
    }
  }
  fun invalidate(token: String, endpoint: String? = null) {
    synchronized(entries) {
      val prefix = session(token) + ":"
      entries.keys.removeAll {
        // endpoint 为空时清除当前账号所有读取缓存。
        it.startsWith(prefix) && (endpoint == null || it.removePrefix(prefix).substringBefore('?') == endpoint)
      }
      // The bump happens even when nothing matched, so reads begun before this call skip storing.
      generations[prefix] = (generations[prefix] ?: 0L) + 1L
    }
  }


  /**
   * Query strings are ignored when choosing the lifetime.
   */
  private fun lifetime(route: String) = when (route.substringBefore('?')) {
    "contacts", "profile", "server/status", "cloud/files", "conversations",
    "moments", "moments/muted-authors", "inbox", "conversation-settings", "email/status", "contact-info" -> 60_000L
    "profile/avatar", "moments/avatar", "moments/image", "profile/board" -> 300_000L
    else -> 0L
  }

  private fun session(token: String): String =
    MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

  private val entries = LinkedHashMap<String, Entry>()
  private data class Entry(val json: String, val savedAt: Long)
  private val locks = Array(16) { Mutex() }
  private val generations = mutableMapOf<String, Long>()
}
