package com.midebex.animeandroid.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Toggles a single boolean inside a SnapshotStateList<Boolean>. Used by
 * PromptDialog to flip a specific index when its row is clicked.
 */
internal class PromptCheckboxToggle(
    private val checkboxes: SnapshotStateList<Boolean>,
    private val index: Int
) : () -> Unit {
    /**
     * Reads the value at call time, so repeated calls alternate true and false.
     */
    override fun invoke() { checkboxes[index] = !checkboxes[index] }
}
