/*
 * An IOException that also carries an integer status beside its message.
 */
package com.synonix.app.data

import java.io.IOException

class LiveFailure(
    val status: Int,
    message: String
) : IOException(message)
