/*
 * Delegates to SecureChatCache.read for one account's conversation and returns its result.
 */
package com.synonix.app.ui

import android.content.Context

internal suspend fun readCachedConversation(
    context: Context,
    account: String,
    conv: String,
) = SecureChatCache.read(context, account, conv)
