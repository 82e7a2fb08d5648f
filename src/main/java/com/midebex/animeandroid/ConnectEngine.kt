package com.midebex.animeandroid

/**
 * Exceptions from connect propagate; only the Boolean result is returned.
 */
private suspend fun AppViewModel.connectEngine(): Boolean = engine.connect()
