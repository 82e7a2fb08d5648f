package com.midebex.animeandroid.ui

import androidx.compose.runtime.MutableState
import com.midebex.animeandroid.AppViewModel
import kotlin.math.roundToInt

/**
 * Applies the slider's value to the view model's max hits, rounded to the nearest whole number,
 * e.g. 12.6 becomes 13.
 */
private class ApplyMaxHitsAction(private val vm: AppViewModel, private val slider: MutableState<Float>) : () -> Unit {
    override fun invoke() { vm.updateMaxHits(slider.value.roundToInt()) }
}
