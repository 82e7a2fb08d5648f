package com.midebex.animeandroid.overlay

import com.midebex.animeandroid.core.EngineHub
import com.midebex.animeandroid.core.ValueType

/** Freezes the value at addr using the configured freeze interval. */
suspend fun OverlaySession.applyFreezeEditOk(addr: Long, type: ValueType, v: String, owner: String): Boolean =
        EngineHub.freeze(app, addr, type, v, prefs.freezeInterval, owner)
