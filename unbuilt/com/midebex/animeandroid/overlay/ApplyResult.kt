package com.midebex.animeandroid.overlay

import com.midebex.animeandroid.core.Hit

/** Re-reads the first page of hits. */
suspend fun OverlaySession.applyResult(): List<Hit> = engine.page(0, OverlaySession.PAGE)
