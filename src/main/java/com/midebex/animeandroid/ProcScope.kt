package com.midebex.animeandroid

/** Slice of the process picker in rootless mode: the virtual-space host, its clones, or all. */
enum class ProcScope { HOST, CLONES, ALL }
