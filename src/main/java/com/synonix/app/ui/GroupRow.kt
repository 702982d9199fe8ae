package com.synonix.app.ui

/**
 * names maps member ids to display names.
 */
data class GroupRow(
    val id: String,
    val name: String,
    val count: Int,
    val preview: String,
    val members: List<String> = emptyList(),
    val names: Map<String, String> = emptyMap()
)
