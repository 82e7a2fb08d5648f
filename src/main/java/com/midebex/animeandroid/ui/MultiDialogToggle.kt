/*
 * Click handler that flips the Boolean at index in checked; index must be in range.
 */
package com.midebex.animeandroid.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class MultiDialogToggle(private val checked: SnapshotStateList<Boolean>, private val index: Int) : () -> Unit {
    override fun invoke() { checked[index] = !checked[index] }
}
