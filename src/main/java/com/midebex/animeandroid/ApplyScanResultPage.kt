package com.midebex.animeandroid

import com.midebex.animeandroid.core.Hit

/** Pull the first page of hits back so the UI can show them. */
private suspend fun AppViewModel.applyScanResultPage(): List<Hit> =
    engine.page(0, 200)
