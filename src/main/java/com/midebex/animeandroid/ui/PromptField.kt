package com.midebex.animeandroid.ui

/**
 * File-private; data class equality compares label, default and type together.
 */
private data class PromptField(
    val label: String,
    val default: String,
    val type: String,
)
