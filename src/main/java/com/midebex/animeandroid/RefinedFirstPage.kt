package com.midebex.animeandroid

import com.midebex.animeandroid.core.Hit

/**
 * Offset 0 and 200 entries, the same window as the first scan page.
 */
private suspend fun AppViewModel.refinedFirstPage(): List<Hit> = engine.page(0, 200)
