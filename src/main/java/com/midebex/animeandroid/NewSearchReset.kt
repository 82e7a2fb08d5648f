package com.midebex.animeandroid

/** Reset the backend's candidate set and return its count. */
private suspend fun AppViewModel.resetSearchCount(): Int = engine.resetSearch()
