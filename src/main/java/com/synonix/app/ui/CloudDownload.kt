/*
 * Holds one cloud transfer's state; new instances default to a download with no progress, speed or
 * error.
 */
package com.synonix.app.ui

data class CloudDownload(
  val id: String,
  val file: CloudFile,
  val uri: String,
  val phase: String,
  val progress: Float = 0f,
  val error: String = "",
  val account: String,
  val direction: String = "download",
  val speed: Long = 0
)
