/*
 * Delegates to SecureChatVault.read for one account's conversation and returns its result.
 */
package com.synonix.app.ui

import android.content.Context

internal suspend fun readVaultConversation(
    context: Context,
    account: String,
    conv: String,
) = SecureChatVault.read(context, account, conv)
