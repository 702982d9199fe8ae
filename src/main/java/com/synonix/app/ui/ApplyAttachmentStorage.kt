/*
 * Stores true as "endpoints" and false as "nas" attachment storage.
 */
package com.synonix.app.ui

import com.synonix.app.data.PrefsRepository

suspend fun applyAttachmentStorage(repository: PrefsRepository, value: Boolean) {
  repository.setAttachmentStorage(if (value) "endpoints" else "nas")
}
