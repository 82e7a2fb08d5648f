/*
 * Re-reads hits from offset zero, using a caller-chosen count instead of OverlaySession.PAGE.
 */
package com.midebex.animeandroid.overlay

import com.midebex.animeandroid.core.Hit

suspend fun OverlaySession.refreshPageFresh(count: Int): List<Hit> =
    engine.page(0, count)
