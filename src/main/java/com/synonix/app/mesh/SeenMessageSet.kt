package com.synonix.app.mesh

// Keeps at most 2000 ids, evicting the oldest first.
class SeenMessageSet : LinkedHashSet<String>() {
    override fun add(element: String): Boolean {
        val added = super.add(element)
        // Insertion order makes first() the oldest; re-adding a known id keeps its old place.
        while (size > 2000) remove(first())
        return added
    }
}
