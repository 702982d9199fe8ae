/*
 * Pairs a File with a separate name and a size, visible only inside this file.
 */
package com.synonix.app.nearby

import java.io.File

private data class LocalOfflineFile(
    val file: File,
    val name: String,
    val size: Long,
)
