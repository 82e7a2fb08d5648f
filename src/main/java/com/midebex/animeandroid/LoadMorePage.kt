package com.midebex.animeandroid

import com.midebex.animeandroid.core.Hit

/**
 * The offset is hits.size, so with 200 loaded this fetches entries 200–399.
 */
private suspend fun AppViewModel.loadMorePage(): List<Hit> = engine.page(hits.size, 200)
