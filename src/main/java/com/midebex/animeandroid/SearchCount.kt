package com.midebex.animeandroid

import com.midebex.animeandroid.core.ScanQuery

/**
 * Yields only the match count; no hits are returned here.
 */
private suspend fun AppViewModel.searchCount(q: ScanQuery): Int = engine.search(q)
