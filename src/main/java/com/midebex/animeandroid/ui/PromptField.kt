package com.midebex.animeandroid.ui

/**
 * Internal; data class equality compares label, default and type together.
 */
internal data class PromptField(
    val label: String,
    val default: String,
    val type: String,
)
