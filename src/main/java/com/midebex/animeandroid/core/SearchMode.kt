package com.midebex.animeandroid.core

/**
 * isFuzzy compares ids by number, so any new fuzzy mode needs an id of UNKNOWN's or higher.
 */
enum class SearchMode(val id: Int, val label: String) {
    EXACT(0, "Exact"),
    NOT_EQUAL(1, "Not equal"),
    GREATER(2, "Greater"),
    LESS(3, "Less"),
    GREATER_EQ(4, "Greater or equal"),
    LESS_EQ(5, "Less or equal"),
    RANGE(6, "Range"),
    UNKNOWN(7, "Unknown"),
    CHANGED(8, "Changed"),
    UNCHANGED(9, "Unchanged"),
    INCREASED(10, "Increased"),
    DECREASED(11, "Decreased");

    val isFuzzy: Boolean get() = id >= UNKNOWN.id   // UNKNOWN and every mode after it

    companion object {
        /**
         * An unrecognised id yields EXACT rather than an error.
         */
        fun of(id: Int): SearchMode = values().firstOrNull { it.id == id } ?: EXACT
    }
}
