package com.midebex.animeandroid

/** Reset the candidate set and return the backend's count. */
private suspend fun AppViewModel.newSearchReset(): Int = engine.resetSearch()
