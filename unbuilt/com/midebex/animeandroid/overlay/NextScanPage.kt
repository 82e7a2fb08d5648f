package com.midebex.animeandroid.overlay

import com.midebex.animeandroid.core.Hit

/** Loads the first result page (right after a scan). */
suspend fun OverlaySession.nextScanPage(): List<Hit> = engine.page(0, OverlaySession.PAGE)
