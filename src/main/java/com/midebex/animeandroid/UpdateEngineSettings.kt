package com.midebex.animeandroid

/**
 * A failure in updateMaxHits skips updateRegionMode and is returned, not thrown.
 */
private suspend fun AppViewModel.updateEngineSettings(): Result<Unit> =
    runCatching {
        engine.updateMaxHits(maxHits)
        engine.updateRegionMode(regionMode)
    }
