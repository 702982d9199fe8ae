package com.synonix.app.ui

/**
 * names maps member ids to display names. slug, visibility, isolationMode and channelStatus
 * ("dissolved" or "archived") describe the group as the conversation list sends it; version is the
 * group's attachment key version.
 */
data class GroupRow(
    val id: String,
    val name: String,
    val count: Int,
    val preview: String,
    val members: List<String> = emptyList(),
    val names: Map<String, String> = emptyMap(),
    val slug: String = "",
    val visibility: String = "",
    val isolationMode: String = "",
    val channelStatus: String = "",
    val version: Long = 0,
) {
    /** The header title: the group's name. */
    val title: String get() = name
}
