/*
 * Passes the theme mode string unchecked straight to the repository.
 */
package com.synonix.app.ui

import com.synonix.app.data.PrefsRepository

suspend fun applyTheme(repository: PrefsRepository, mode: String) {
  repository.setTheme(mode)
}
