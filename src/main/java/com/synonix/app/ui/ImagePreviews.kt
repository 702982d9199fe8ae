package com.synonix.app.ui

/** Decoded attachment pictures by "account|id", oldest first, so a bubble shown again needs no new download. */
object ImagePreviews {
    val values = LinkedHashMap<String, ImagePreview>()
}
