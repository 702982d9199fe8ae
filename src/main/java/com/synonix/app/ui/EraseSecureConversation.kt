/*
 * Deletes one account's cached conversation by delegating to SecureChatCache.erase.
 */
package com.synonix.app.ui

import android.content.Context

suspend fun eraseSecureConversation(context: Context, account: String, conv: String) {
    SecureChatCache.erase(context, account, conv)
}
