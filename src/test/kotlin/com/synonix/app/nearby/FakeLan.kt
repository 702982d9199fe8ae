/*
 * Simulates a two-phone Wi-Fi network inside the JVM by replacing the implementation behind every
 * DatagramSocket created after install. Sockets meet through a shared map from port to socket.
 * bind registers a socket in the map, and send looks up the destination port there and queues a
 * copy of the packet in that socket's inbox. receive takes from the socket's own inbox, and close
 * unregisters it. Only the destination port decides delivery. The sender address is chosen from
 * the sending port: a socket on IntercomEngine.PORT appears as HOST and every other socket as
 * JOINER.
 */
package com.synonix.app.nearby

import com.synonix.app.data.IntercomEngine
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.DatagramSocketImpl
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketOptions
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A Wi-Fi network of two phones inside this JVM, for the intercom's UDP: the channel host's port
 * lives at [HOST], every other socket at [JOINER]. Datagrams go from queue to queue and never
 * reach a real network.
 */
object FakeLan {
    const val HOST = "192.168.49.1"
    const val JOINER = "192.168.49.2"
    /**
     * Port to socket, shared by all fake sockets. A later bind to a port already in the map
     * replaces the earlier entry.
     */
    private val bound = ConcurrentHashMap<Int, Socket>()
    /**
     * Source of automatic ports. incrementAndGet hands out 50_001 first, then 50_002, and so on.
     */
    private val ports = AtomicInteger(50_000)

    /** Makes every DatagramSocket created from now on a socket of this network (once per JVM). */
    fun install() { runCatching { DatagramSocket.setDatagramSocketImplFactory { Socket() } } }

    /**
     * One fake socket. Its inbox holds the packets delivered to its port, and timeout mirrors
     * SO_TIMEOUT.
     */
    private class Socket : DatagramSocketImpl() {
        private val inbox = LinkedBlockingQueue<DatagramPacket>()
        /**
         * 0 means receive waits without limit, as with a real SO_TIMEOUT of 0.
         */
        private var timeout = 0

        override fun create() = Unit
        /**
         * Port 0 asks for an automatic port. The bind address is ignored because sockets are found
         * by port alone.
         */
        override fun bind(port: Int, address: InetAddress?) { localPort = if (port == 0) ports.incrementAndGet() else port; bound[localPort] = this }
        override fun send(packet: DatagramPacket) {
            val from = InetAddress.getByName(if (localPort == IntercomEngine.PORT) HOST else JOINER)
            // Copies only the bytes from offset to offset + length, so a sender that reuses its
            // buffer cannot change a queued packet. A packet to a port with no bound socket is
            // dropped without error, as UDP would drop it.
            bound[packet.port]?.inbox?.offer(DatagramPacket(packet.data.copyOfRange(packet.offset, packet.offset + packet.length), packet.length, from, localPort))
        }
        override fun receive(packet: DatagramPacket) {
            // With a timeout, poll returns null when time runs out, which becomes the
            // SocketTimeoutException a real socket throws. Without one, take blocks until a packet
            // arrives.
            val next = (if (timeout > 0) inbox.poll(timeout.toLong(), TimeUnit.MILLISECONDS) else inbox.take()) ?: throw SocketTimeoutException()
            // Copies into the caller's buffer at its offset, then sets its length, address and
            // port from the queued packet.
            System.arraycopy(next.data, 0, packet.data, packet.offset, next.length)
            packet.length = next.length; packet.address = next.address; packet.port = next.port
        }
        /**
         * The two-argument remove drops the entry only while it still points at this socket, so
         * closing an old socket leaves a newer one on the same port in place.
         */
        override fun close() { bound.remove(localPort, this) }
        /**
         * SO_TIMEOUT is the only option kept. Every other option is accepted and ignored.
         */
        override fun setOption(optID: Int, value: Any?) { if (optID == SocketOptions.SO_TIMEOUT) timeout = value as Int }
        override fun getOption(optID: Int): Any? = if (optID == SocketOptions.SO_TIMEOUT) timeout else null
        /**
         * Peeking is not supported by this fake.
         */
        override fun peek(i: InetAddress?): Int = throw UnsupportedOperationException()
        override fun peekData(p: DatagramPacket?): Int = throw UnsupportedOperationException()
        @Deprecated("") override fun setTTL(ttl: Byte) = Unit
        @Deprecated("") override fun getTTL(): Byte = 0
        override fun setTimeToLive(ttl: Int) = Unit
        override fun getTimeToLive(): Int = 0
        override fun join(inetaddr: InetAddress?) = Unit
        override fun leave(inetaddr: InetAddress?) = Unit
        override fun joinGroup(mcastaddr: SocketAddress?, netIf: NetworkInterface?) = Unit
        override fun leaveGroup(mcastaddr: SocketAddress?, netIf: NetworkInterface?) = Unit
    }
}
