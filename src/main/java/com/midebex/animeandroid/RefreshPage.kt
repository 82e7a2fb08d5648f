package com.midebex.animeandroid

import com.midebex.animeandroid.core.Hit

/** Re-read the currently loaded hits, at least one full page. */
private suspend fun AppViewModel.refreshPage(): List<Hit> =
    engine.page(0, maxOf(hits.size, 200))
