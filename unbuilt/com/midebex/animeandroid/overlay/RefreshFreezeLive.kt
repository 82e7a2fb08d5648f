package com.midebex.animeandroid.overlay

/** Reads the current values of the given frozen addresses whose type is known. */
suspend fun OverlaySession.refreshFreezeLive(addrs: List<Long>): HashMap<Long, String> {
    val m = HashMap<Long, String>()
    for (a in addrs) {
        // Addresses with no recorded type are skipped, since reads need one.
        val t = freezeTypes[a] ?: continue
        engine.read(a, t)?.let { m[a] = it }
    }
    return m
}
