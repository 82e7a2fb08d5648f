/*
 * Holds a scan's value type, search mode and operands, and renders them as a one-line summary.
 */
package com.midebex.animeandroid.core

// ─────────────────────────── scan state ───────────────────────────

data class ScanQuery(
    val type: ValueType,
    val mode: SearchMode,
    val v1: String,
    val v2: String,
    val xorKey: String = "0",
) {
    fun describe(): String {
        val sb = StringBuilder(type.label).append(" · ").append(mode.label)
        // Only the remaining modes print v1, and RANGE adds v2, so v1 "5" and v2 "10" end as " · 5
        // ~ 10"; xorKey is never shown.
        if (mode != SearchMode.UNKNOWN && mode != SearchMode.CHANGED &&
            mode != SearchMode.UNCHANGED && mode != SearchMode.INCREASED && mode != SearchMode.DECREASED
        ) {
            sb.append(" · ").append(v1)
            if (mode == SearchMode.RANGE) sb.append(" ~ ").append(v2)
        }
        return sb.toString()
    }
}
