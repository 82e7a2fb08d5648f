package com.midebex.animeandroid

import com.midebex.animeandroid.core.ProcInfo

/**
 * Load the process list, falling back to an empty list if loading fails.
 */
private suspend fun AppViewModel.loadProcessList(): List<ProcInfo> =
    runCatching { repo.load(includeSystem) }.getOrDefault(emptyList())
