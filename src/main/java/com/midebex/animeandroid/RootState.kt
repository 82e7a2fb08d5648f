package com.midebex.animeandroid

/** Engine connection state: connecting, root helper, in-process (virtual space), or neither. */
enum class RootState { CHECKING, GRANTED, ROOTLESS, DENIED }
