package com.midebex.animeandroid.core

import android.os.Process
import androidx.compose.ui.graphics.ImageBitmap

data class ProcInfo(
    val pid: Int,
    val uid: Int,
    val name: String,         // full process name (may include :suffix)
    val packageName: String?, // base package, null when no installed app matches
    val label: String,        // app label or process name
    val icon: ImageBitmap?,
    val system: Boolean,
) {
    /**
     * FIRST_APPLICATION_UID is Android's first app uid, so system and shared-uid processes below it
     * are never user apps.
     */
    val isUserApp: Boolean get() = uid >= Process.FIRST_APPLICATION_UID
}
