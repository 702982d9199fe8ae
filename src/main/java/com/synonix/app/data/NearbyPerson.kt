/*
 * Immutable value pairing an account and nickname with a service name.
 */
package com.synonix.app.data

data class NearbyPerson(val account: String, val nickname: String, val serviceName: String)
