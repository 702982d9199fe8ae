/*
 * Holds one contact's display and block state. The title uses the remark, else the nickname, else
 * the account, skipping blank values. A contact is restricted while blocked, or while blockedUntil
 * is still in the future.
 */
package com.synonix.app.data

data class ContactState(
    val account: String,
    val nickname: String,
    val remark: String = "",
    val starred: Boolean = false,
    val blocked: Boolean = false,
    val blockedUntil: Long = 0,
    val online: Boolean? = null,
    val group: String = "",
    val avatarVersion: String = ""
) { val title: String get() = remark.ifBlank { nickname.ifBlank { account } }; val restricted: Boolean get() = blocked || blockedUntil > System.currentTimeMillis() }
