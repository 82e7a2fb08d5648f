/*
 * Fetches the page of hits starting at the caller's offset, sized by OverlaySession.PAGE.
 */
package com.midebex.animeandroid.overlay

import com.midebex.animeandroid.core.Hit

suspend fun OverlaySession.loadMoreHits(offset: Int): List<Hit> = engine.page(offset, OverlaySession.PAGE)
