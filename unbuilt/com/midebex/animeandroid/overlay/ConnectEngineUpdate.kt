/*
 * Sends the saved max-hits preference, then region mode, to the engine; any exception skips the
 * remaining step and becomes a failed Result.
 */
package com.midebex.animeandroid.overlay

suspend fun OverlaySession.connectEngineUpdate(): Result<Unit> = runCatching {
    engine.updateMaxHits(prefs.maxHits); engine.updateRegionMode(prefs.regionMode)
}
