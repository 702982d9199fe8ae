/*
 * Defines navigation route names; the brace segments are argument templates. chatDetail fills
 * them, URI-encoding each value so a slash or space cannot break the path.
 */
package com.synonix.app.ui

import android.net.Uri

object Routes {
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val HOME = "home"
    const val NEARBY = "nearby"
    const val CHAT = "chat"
    const val SETTINGS = "settings"
    const val CHAT_DETAIL = "chat_detail/{contact}/{displayName}"
    const val CONTACT_MANAGE = "contact_manage/{account}"
    const val PROFILE_EDIT = "profile_edit"
    const val SUPPORT = "support"
    fun chatDetail(contact: String, displayName: String) =
        "chat_detail/${Uri.encode(contact)}/${Uri.encode(displayName)}"
}
