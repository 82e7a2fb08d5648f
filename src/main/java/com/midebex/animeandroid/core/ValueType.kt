/*
 * Maps value types to ids, labels, short tags and byte widths; of turns a stored id back into a
 * type.
 */
package com.midebex.animeandroid.core

enum class ValueType(val id: Int, val label: String, val short: String) {
    AUTO(0, "AUTO", "AUTO"),
    BYTE(1, "BYTE", "B"),
    WORD(2, "WORD", "W"),
    DWORD(3, "DWORD", "DW"),
    QWORD(4, "QWORD", "QW"),
    FLOAT(5, "FLOAT", "F"),
    DOUBLE(6, "DOUBLE", "D"),
    XOR(7, "XOR", "X");

    val size: Int get() = when (this) {
        BYTE -> 1
        WORD -> 2
        DWORD, FLOAT, XOR, AUTO -> 4
        QWORD, DOUBLE -> 8
    }

    companion object {
        /**
         * Unmatched ids, such as 9, fall back to DWORD.
         */
        fun of(id: Int): ValueType = values().firstOrNull { it.id == id } ?: DWORD
    }
}
