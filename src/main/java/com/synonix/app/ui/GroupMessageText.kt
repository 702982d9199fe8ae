package com.synonix.app.ui

import org.json.JSONObject

/** A group message's plain text as shown; blank for messages without text, such as attachments. */
internal fun localizedPlainText(text: String): String = text.trim()

/** What a quoted reply may carry of a message. */
internal object replyContext {
    /** The text of a text message; other kinds cannot be quoted and give "". */
    fun replyableText(message: JSONObject): String =
        if (message.optString("messageType", "text") == "text") message.optString("plainText") else ""
}
