/*
 * Holds a profile row's title, subtitle and click action.
 */
package com.synonix.app.ui

internal data class ProfileListItemData(val title: String, val subtitle: String, val onClick: () -> Unit)
