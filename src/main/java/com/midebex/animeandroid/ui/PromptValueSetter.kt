package com.midebex.animeandroid.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Sets a string value at [index] inside a SnapshotStateList<String>. Used by
 * PromptDialog to update a field's value when its input changes.
 */
internal class PromptValueSetter(
    private val values: SnapshotStateList<String>,
    private val index: Int
) : (String) -> Unit {
    /**
     * Replaces an existing entry and never appends, so index must already exist.
     */
    override fun invoke(value: String) { values[index] = value }
}
