package com.synonix.app.ui

import java.net.URLEncoder

/** The string URL-encoded as UTF-8, so it stays one path segment or query value. */
fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
