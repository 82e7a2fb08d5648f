package com.midebex.animeandroid.core

/** Which transport the engine connected through: none yet, the root helper, or in-process. */
enum class EngineMode { NONE, ROOT, LOCAL }
