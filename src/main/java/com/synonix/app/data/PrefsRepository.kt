/*
 * Stores the app's login state, settings, profile and local chat data in one Preferences DataStore
 * and exposes each as a Flow. Readers map the shared data stream per key and supply a default when
 * the key is absent. Writers each run inside a single edit transaction, so list updates read,
 * change and re-encode the stored JSON together. Messages, contacts and moments are stored as JSON
 * array strings, which the parse functions decode and the encode functions write back. Account,
 * token and private profile values pass through TokenVault.encode on write and TokenVault.decode
 * on read.
 */
package com.synonix.app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.synonix.app.data.PrefsKeys.ACCOUNT
import com.synonix.app.data.PrefsKeys.BIO
import com.synonix.app.data.PrefsKeys.CONTACTS
import com.synonix.app.data.PrefsKeys.LAST_SEEN
import com.synonix.app.data.PrefsKeys.MESSAGES
import com.synonix.app.data.PrefsKeys.MOMENTS
import com.synonix.app.data.PrefsKeys.NICKNAME
import com.synonix.app.data.PrefsKeys.PASSWORD
import com.synonix.app.data.PrefsKeys.REMEMBER
import com.synonix.app.data.PrefsKeys.TOKEN
import com.synonix.app.data.PrefsKeys.USER_INFO
import com.synonix.app.model.ChatMessage
import com.synonix.app.model.Contact
import com.synonix.app.model.Moment
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class PrefsRepository(private val context: Context) {
    /**
     * Each account string gets its own private profile entry; callers pass the stored ACCOUNT
     * value as it is, or an empty string when none is stored.
     */
    internal fun privateProfileKey(account: String): Preferences.Key<String> = stringPreferencesKey("private_profile_v1:$account")
    suspend fun savePrivateProfile(json: String) {
        context.synonixDataStore.edit {
            // The account suffix is read inside the same edit, so the key matches the ACCOUNT
            // value present when the write commits.
            it[privateProfileKey(it[ACCOUNT] ?: "")] = TokenVault.encode(json)
        }
    }
    internal val loginModeKey = stringPreferencesKey("login_mode_v1")
    private val loginProcessKey = stringPreferencesKey("login_process_v1")
    private val loginExpiryKey = longPreferencesKey("login_expiry_v1")
    /**
     * Defaults to "30days" when no login has been saved, which matches saveToken's default mode.
     */
    val loginMode: Flow<String> = context.synonixDataStore.data.map { it[loginModeKey] ?: "30days" }
    /**
     * The key is rebuilt on every emission, so a change to ACCOUNT changes which stored profile is
     * decoded.
     */
    val privateProfile: Flow<String> = context.synonixDataStore.data.map { TokenVault.decode(it[privateProfileKey(it[ACCOUNT] ?: "") ]) }
    internal val themeKey = stringPreferencesKey("appearance_theme")
    internal val attachmentKey = stringPreferencesKey("attachment_storage")
    val themeMode: Flow<String> = context.synonixDataStore.data.map { it[themeKey] ?: "system" }
    val attachmentStorage: Flow<String> = context.synonixDataStore.data.map { it[attachmentKey] ?: "endpoints" }
    /**
     * require throws IllegalArgumentException before any edit starts, so setTheme("blue") leaves
     * the stored theme unchanged.
     */
    suspend fun setTheme(value: String) { require(value in listOf("system", "light", "dark")); context.synonixDataStore.edit { it[themeKey] = value } }
    suspend fun setAttachmentStorage(value: String) { require(value in listOf("nas", "endpoints")); context.synonixDataStore.edit { it[attachmentKey] = value } }
    /**
     * Rewrites each legacy value that is present through TokenVault.encode, all in one edit.
     */
    suspend fun migrateCredentials() {
        context.synonixDataStore.edit {
            val legacyAccount = it[ACCOUNT]
            val legacyPassword = it[PASSWORD]
            val legacyToken = it[TOKEN]
            // An account saved without REMEMBER set to true is left as it is.
            if (legacyAccount != null && it[REMEMBER] == true) it[ACCOUNT] = TokenVault.encode(legacyAccount)
            if (legacyPassword != null && legacyPassword.isNotEmpty()) it[PASSWORD] = TokenVault.encode(legacyPassword)
            if (legacyToken != null) it[TOKEN] = TokenVault.encode(legacyToken)
        }
    }
    val account: Flow<String> = context.synonixDataStore.data.map { TokenVault.decode(it[ACCOUNT]) }
    val password: Flow<String> = flowOf("")
    val remember: Flow<Boolean> = context.synonixDataStore.data.map { it[REMEMBER] ?: false }
    val token: Flow<String> = context.synonixDataStore.data.map { TokenVault.decode(it[TOKEN]) }
    val userInfo: Flow<String?> = context.synonixDataStore.data.map { it[USER_INFO] }
    /**
     * This default appears until saveProfile has run or after the profile is cleared.
     */
    val profileNickname: Flow<String> = context.synonixDataStore.data.map { it[NICKNAME] ?: "我" }
    /** The bio in the private profile first, so a server sync that rewrites BIO leaves it; else the saved BIO. */
    val profileBio: Flow<String?> = ProfileBioFlow(context.synonixDataStore.data, this)
    /**
     * A malformed MESSAGES string shows up here as an empty list, because parseMessages swallows
     * parse errors.
     */
    val messages: Flow<List<ChatMessage>> = context.synonixDataStore.data.map { parseMessages(it[MESSAGES]) }
    val contacts: Flow<List<Contact>> = context.synonixDataStore.data.map { parseContacts(it[CONTACTS]) }
    val moments: Flow<List<Moment>> = context.synonixDataStore.data.map { parseMoments(it[MOMENTS]) }
    /**
     * Reads 0L until setLastSeen has run.
     */
    val lastSeen: Flow<Long> = context.synonixDataStore.data.map { it[LAST_SEEN] ?: 0L }

    suspend fun saveCredentials(account: String, password: String, remember: Boolean) {
        // The password itself is never persisted
        context.synonixDataStore.edit {
            // Stored encoded; the account flow decodes it on read.
            it[ACCOUNT] = TokenVault.encode(account)
            it[REMEMBER] = remember
        }
    }

    suspend fun clearCredentials() {
        context.synonixDataStore.edit {
            // Removes the login and profile keys only; messages, contacts, moments, LAST_SEEN,
            // theme, attachment and private profile entries stay.
            it.remove(ACCOUNT); it.remove(PASSWORD); it.remove(REMEMBER); it.remove(TOKEN); it.remove(USER_INFO); it.remove(loginModeKey); it.remove(loginProcessKey); it.remove(loginExpiryKey); it.remove(NICKNAME); it.remove(BIO)
        }
    }

    /**
     * A null expiresAt stores Long.MAX_VALUE. Otherwise the text must be an ISO-8601 instant that
     * Instant.parse accepts; a parse error thrown inside edit aborts the whole write, including
     * the token.
     */
    suspend fun saveToken(token: String, userInfoJson: String, mode: String = "30days", expiresAt: String? = null) {
        require(mode in listOf("temporary", "30days", "permanent"))
        context.synonixDataStore.edit {
            // processSession records which process run saved this login.
            it[loginModeKey] = mode; it[loginProcessKey] = processSession; it[loginExpiryKey] = expiresAt?.let { value -> Instant.parse(value).toEpochMilli() } ?: Long.MAX_VALUE
            it[TOKEN] = TokenVault.encode(token); it[USER_INFO] = userInfoJson
        }
    }

    suspend fun saveProfile(nickname: String, bio: String) {
        context.synonixDataStore.edit {
            it[NICKNAME] = nickname
            it[BIO] = bio
        }
    }

    /**
     * Read, append and write happen in one edit, so two concurrent appends both survive. If the
     * stored JSON cannot be parsed, the list starts empty and the old content is replaced by a
     * one-element list.
     */
    suspend fun appendMessage(message: ChatMessage) {
        context.synonixDataStore.edit { prefs ->
            val list = parseMessages(prefs[MESSAGES]).toMutableList()
            list.add(message)
            prefs[MESSAGES] = encodeMessages(list)
        }
    }

    suspend fun clearMessages() {
        context.synonixDataStore.edit { it.remove(MESSAGES) }
    }

    /**
     * Messages stored without a contact field parse as "", so clearConversation("") removes
     * exactly those.
     */
    suspend fun clearConversation(contact: String) {
        context.synonixDataStore.edit { prefs ->
            val filtered = parseMessages(prefs[MESSAGES]).filterNot { it.contact == contact }
            prefs[MESSAGES] = encodeMessages(filtered)
        }
    }
    suspend fun setLastSeen(time: Long) {
        context.synonixDataStore.edit { it[LAST_SEEN] = time }
    }

    suspend fun addContact(contact: Contact) {
        context.synonixDataStore.edit { prefs ->
            val list = parseContacts(prefs[CONTACTS]).toMutableList()
            // Names are unique: a duplicate name writes nothing, and the existing entry keeps its
            // online and addedAt values.
            if (list.none { it.name == contact.name }) {
                list.add(contact)
                prefs[CONTACTS] = encodeContacts(list)
            }
        }
    }

    /**
     * Removes every contact with that name and rewrites the list even when none matched.
     */
    suspend fun removeContact(name: String) {
        context.synonixDataStore.edit { prefs ->
            val list = parseContacts(prefs[CONTACTS]).filterNot { it.name == name }
            prefs[CONTACTS] = encodeContacts(list)
        }
    }
    suspend fun setContactOnline(name: String, online: Boolean) {
        context.synonixDataStore.edit { prefs ->
            val list = parseContacts(prefs[CONTACTS]).map { if (it.name == name) it.copy(online = online) else it }
            prefs[CONTACTS] = encodeContacts(list)
        }
    }
    suspend fun addMoment(moment: Moment) {
        context.synonixDataStore.edit { prefs ->
            val list = parseMoments(prefs[MOMENTS]).toMutableList()
            // Inserted at index 0, so moments are kept newest-first by insertion, while messages
            // are appended at the end.
            list.add(0, moment)
            prefs[MOMENTS] = encodeMoments(list)
        }
    }

    /**
     * Drops every moment whose id matches; ids are not checked for uniqueness on add.
     */
    suspend fun removeMoment(id: Long) {
        context.synonixDataStore.edit { prefs ->
            val list = parseMoments(prefs[MOMENTS]).filterNot { it.id == id }
            prefs[MOMENTS] = encodeMoments(list)
        }
    }

    /**
     * Compared with clearCredentials, this also removes messages, contacts, moments and LAST_SEEN.
     * Theme, attachment storage and private profile keys are kept.
     */
    suspend fun clearAllData() {
        context.synonixDataStore.edit {
            it.remove(MESSAGES)
            it.remove(CONTACTS)
            it.remove(MOMENTS)
            it.remove(LAST_SEEN)
            it.remove(ACCOUNT)
            it.remove(PASSWORD)
            it.remove(REMEMBER)
            it.remove(TOKEN)
            it.remove(USER_INFO)
            it.remove(loginModeKey); it.remove(loginProcessKey); it.remove(loginExpiryKey)
            it.remove(NICKNAME)
            it.remove(BIO)
        }
    }

    /**
     * Returns an empty list for null, blank or unparseable input. A single bad item discards the
     * whole list rather than being skipped, e.g. one entry missing "fromMe" yields no messages at
     * all.
     */
    internal fun parseMessages(raw: String?): List<ChatMessage> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val list = mutableListOf<ChatMessage>()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                list.add(
                    ChatMessage(
                        id = item.getLong("id"),
                        text = item.getString("text"),
                        time = item.getLong("time"),
                        fromMe = item.getBoolean("fromMe"),
                        contact = if (item.has("contact")) item.getString("contact") else ""
                    )
                )
            }
            list
        } catch (_: Throwable) {
            emptyList()
        }
    }
    /**
     * getOrThrow rethrows any failure, so an encoding error propagates out of the surrounding edit
     * and that edit is not committed.
     */
    private fun encodeMessages(messages: List<ChatMessage>) = runCatching {
        JSONArray().apply {
            messages.forEach {
                // contact is always written, so a round trip through parseMessages keeps it.
                put(JSONObject().put("id", it.id).put("text", it.text).put("time", it.time).put("fromMe", it.fromMe).put("contact", it.contact))
            }
        }.toString()
    }.getOrThrow()

    /**
     * Unlike messages, all three fields are required; any entry missing one empties the whole
     * result.
     */
    internal fun parseContacts(raw: String?): List<Contact> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val list = mutableListOf<Contact>()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                list.add(
                    Contact(
                        name = item.getString("name"),
                        online = item.getBoolean("online"),
                        addedAt = item.getLong("addedAt")
                    )
                )
            }
            list
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun encodeContacts(contacts: List<Contact>) = runCatching {
        JSONArray().apply {
            contacts.forEach { put(JSONObject().put("name", it.name).put("online", it.online).put("addedAt", it.addedAt)) }
        }.toString()
    }.getOrThrow()
    internal fun parseMoments(raw: String?): List<Moment> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            val list = mutableListOf<Moment>()
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // Fields are passed by position in the order id, text, time, matching
                // encodeMoments.
                list.add(Moment(item.getLong("id"), item.getString("text"), item.getLong("time")))
            }
            list
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun encodeMoments(moments: List<Moment>) = runCatching {
        JSONArray().apply { moments.forEach { put(JSONObject().put("id", it.id).put("text", it.text).put("time", it.time)) } }.toString()
    }.getOrThrow()


    /**
     * Set once when the companion is first initialised, so it stays the same for the whole process
     * run and differs after a restart.
     */
    private companion object {
        // Random id generated once per process run
        val processSession = UUID.randomUUID().toString()
    }
}
