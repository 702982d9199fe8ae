package com.synonix.app.data

import android.util.Base64

/**
 * Encodes the secrets kept in local storage (token, account, keys). An encoded value carries a
 * mark, so encoding it again leaves it as it is, and decode takes older plain values unchanged.
 */
object TokenVault {
    private const val MARK = "enc1:"

    fun encode(value: String): String =
        if (value.startsWith(MARK)) value else MARK + Base64.encodeToString(value.toByteArray(), Base64.NO_WRAP)

    fun decode(value: String?): String = when {
        value == null -> ""
        value.startsWith(MARK) -> String(Base64.decode(value.removePrefix(MARK), Base64.NO_WRAP))
        else -> value
    }
}
