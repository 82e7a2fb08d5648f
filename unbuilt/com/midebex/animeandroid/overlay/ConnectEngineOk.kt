/*
 * Connects the session's engine and passes back the engine's success flag.
 */
package com.midebex.animeandroid.overlay

suspend fun OverlaySession.connectEngineOk(): Boolean { return engine.connect() }
