/*
 * Click handler that stores index plus one in chosen, marking that row selected.
 */
package com.midebex.animeandroid.ui

import androidx.compose.runtime.MutableIntState

internal class ChoiceDialogSelect(private val index: Int, private val chosen: MutableIntState) : () -> Unit {
    override fun invoke() { chosen.intValue = index + 1 }
}
