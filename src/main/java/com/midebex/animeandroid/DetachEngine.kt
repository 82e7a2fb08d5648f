package com.midebex.animeandroid

import android.app.Application
import com.midebex.animeandroid.core.EngineHub

/**
 * If unfreezeAll throws, detach is skipped and the exception propagates.
 */
private suspend fun AppViewModel.detachEngine() {
    // Release all frozen values before detaching.
    EngineHub.unfreezeAll(getApplication<Application>())
    engine.detach()
}
