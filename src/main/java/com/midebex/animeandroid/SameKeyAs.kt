package com.midebex.animeandroid

import com.midebex.animeandroid.core.SavedEntry

/**
 * Matches entries by key alone; other fields may still differ.
 */
private fun sameKeyAs(entry: SavedEntry): (SavedEntry) -> Boolean = { it.key == entry.key }
