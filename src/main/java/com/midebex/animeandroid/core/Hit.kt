package com.midebex.animeandroid.core

/** A single search result row. */
data class Hit(val index: Int, val addr: Long, val type: ValueType, val value: String)
