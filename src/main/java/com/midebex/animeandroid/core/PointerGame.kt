package com.midebex.animeandroid.core

/** One game package with its pointers. */
data class PointerGame(
    val packageName: String,
    val appLabel: String,
    val pointers: List<PointerPath>,
    val liveCount: Int = 0,
) {
    /**
     * Both counts are recomputed on every read, and a liveCount of zero or below means not live.
     */
    val frozenCount get() = pointers.count { it.frozen }
    val isLive get() = liveCount > 0
}
