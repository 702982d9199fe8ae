/*
 * Keeps each account's storage choice in memory and persists only whether cloud storage was
 * accepted, then combines both to decide which storage applies.
 */
package com.synonix.app.ui

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** 附件存储位置只有在用户选择并同意后才生效，否则使用endpoints。 */
internal object AttachmentConsentPolicy {
    private val chosenStorage = ConcurrentHashMap<String, String>()

    fun choose(context: Context, account: String, cloud: Boolean) {
        val mode = if (cloud) "nas" else "endpoints"
        chosenStorage[account] = mode
        context.getSharedPreferences("attachment_storage_consent", Context.MODE_PRIVATE)
            .edit().putBoolean(account, cloud).apply()
    }

    /** Whether the user has answered the storage terms on this device, either way. */
    fun decided(context: Context, account: String): Boolean =
        context.getSharedPreferences("attachment_storage_consent", Context.MODE_PRIVATE).contains(account)

    @JvmStatic
    fun effectiveStorage(context: Context, account: String, requested: String): String {
        // When the preference is missing or false, the result is "endpoints" whatever was
        // requested.
        if (!context.getSharedPreferences("attachment_storage_consent", Context.MODE_PRIVATE)
                .getBoolean(account, false)
        ) return "endpoints"
        // After choose(cloud = true) this returns "nas"; when the process holds no in-memory
        // entry, it uses the requested value.
        return chosenStorage[account] ?: requested
    }
}
