/*
 * Declares typed DataStore preference keys for login details, stored chat, contacts, moments, auth
 * token, user info and profile fields, each binding a stored name to a value type.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object PrefsKeys {
    val ACCOUNT = stringPreferencesKey("login_account")
    val PASSWORD = stringPreferencesKey("login_password")
    val REMEMBER = booleanPreferencesKey("remember_password")
    val MESSAGES = stringPreferencesKey("chat_messages")
    val CONTACTS = stringPreferencesKey("contacts")
    val MOMENTS = stringPreferencesKey("moments")
    /**
     * LAST_SEEN is the only long key and REMEMBER the only boolean key; every other key holds a
     * string.
     */
    val LAST_SEEN = longPreferencesKey("chat_last_seen")
    val TOKEN = stringPreferencesKey("auth_token")
    val USER_INFO = stringPreferencesKey("auth_user_info")
    val NICKNAME = stringPreferencesKey("profile_nickname")
    val BIO = stringPreferencesKey("profile_bio")
}
