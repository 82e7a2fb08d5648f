/*
 * Resets the engine's search state and returns the engine's Int result unchanged.
 */
package com.midebex.animeandroid.overlay

suspend fun OverlaySession.clearSearchReset(): Int = engine.resetSearch()
