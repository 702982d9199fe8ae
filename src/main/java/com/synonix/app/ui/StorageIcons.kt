/*
 * Gathers the rounded Material icons for the storage pages under short names. ArrowBack comes from
 * the auto-mirrored set, so it flips in right-to-left layouts, and Clip is drawn with the
 * AttachFile icon.
 */
package com.synonix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Restore

/** The rounded Material icons that the storage pages draw, by the name they use. */
internal object StorageIcons {
    val ArrowBack = Icons.AutoMirrored.Rounded.ArrowBack
    val ChevronRight = Icons.Rounded.ChevronRight
    val Clip = Icons.Rounded.AttachFile
    val Folder = Icons.Rounded.Folder
    val Image = Icons.Rounded.Image
    val Restore = Icons.Rounded.Restore
}
