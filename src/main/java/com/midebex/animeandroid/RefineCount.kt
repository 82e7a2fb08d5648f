package com.midebex.animeandroid

import com.midebex.animeandroid.core.SearchMode

/**
 * v1 and v2 are passed to the engine as raw, unparsed strings.
 */
private suspend fun AppViewModel.refineCount(mode: SearchMode, v1: String, v2: String): Int =
    engine.refine(mode, v1, v2)
