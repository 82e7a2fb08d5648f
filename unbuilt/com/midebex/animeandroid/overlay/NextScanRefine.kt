package com.midebex.animeandroid.overlay

/** Refines the current results with the trimmed search values. */
suspend fun OverlaySession.nextScanRefine(): Int = engine.refine(mode, value.trim(), value2.trim())
