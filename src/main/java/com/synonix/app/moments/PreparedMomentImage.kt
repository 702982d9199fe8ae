/*
 * Carries image bytes together with their width and height as one value.
 */
package com.synonix.app.moments

data class PreparedMomentImage(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
)
