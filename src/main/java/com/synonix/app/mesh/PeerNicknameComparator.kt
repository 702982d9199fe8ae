/*
 * Orders peers by nickname, ignoring case, for the peer list.
 */
package com.synonix.app.mesh

class PeerNicknameComparator : Comparator<MeshPeer> {
    override fun compare(a: MeshPeer, b: MeshPeer): Int = compareValues(a.nickname.lowercase(), b.nickname.lowercase())
}
