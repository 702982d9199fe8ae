package com.synonix.app.mesh

const val TYPE_ANNOUNCE = 0x01

const val TYPE_MESSAGE = 0x02

const val TYPE_FRAGMENT = 0x20

const val TYPE_FILE_TRANSFER = 0x22

const val TYPE_NOISE_HANDSHAKE = 0x10

const val TYPE_NOISE_ENCRYPTED = 0x11

const val NOISE_PRIVATE_MESSAGE = 0x01

const val NOISE_DELIVERED = 0x03

/**
 * Eight bytes of -1, which is 0xFF as a signed byte.
 */
val BROADCAST_ID = byteArrayOf(-1, -1, -1, -1, -1, -1, -1, -1)
