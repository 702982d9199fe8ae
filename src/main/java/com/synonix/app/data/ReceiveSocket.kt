/*
 * Runs receive on one socket and writes a failure into status only while active. Then, in finally,
 * it untracks and closes the socket and releases a permit.
 */
package com.synonix.app.data

import java.net.Socket

internal suspend fun NearbyTransfer.receiveSocket(socket: Socket) {
    try {
        receive(socket)
    } catch (error: Exception) {
        if (active) update { it.copy(status = "接收未完成：" + error.message) }
    } finally {
        sockets.remove(socket)
        socket.close()
        permits.release()
    }
}
