/*
 * Attaches to the chosen process through EngineHub and returns whether attaching succeeded.
 */
package com.midebex.animeandroid.overlay

import com.midebex.animeandroid.core.EngineHub
import com.midebex.animeandroid.core.ProcInfo

suspend fun OverlaySession.attachOk(proc: ProcInfo): Boolean = EngineHub.attach(app, proc)
