package com.midebex.animeandroid.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Which pointer ids currently hold the matched target address, kept as
 * Compose state.
 */
object PointerMatch {
    var ids: Set<Long> by mutableStateOf(emptySet())
        private set
    var addr: Long by mutableStateOf(0L)
        private set

    fun set(matched: Set<Long>, at: Long) {
        ids = matched
        addr = at
    }

    fun clear() {
        ids = emptySet()
        addr = 0L
    }

    /** Drop matched ids that are not in [alive]. */
    fun keepExisting(alive: Set<Long>) {
        // Returns early when every id is still alive, so no new set is assigned and Compose
        // readers see no state change.
        if (ids.isEmpty() || alive.containsAll(ids)) return
        ids = ids.filterTo(HashSet()) { it in alive }
    }
}
