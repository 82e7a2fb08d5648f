package com.midebex.animeandroid.ui

import androidx.compose.runtime.MutableState

/**
 * Slider change handler that only writes the new float into the state; the view model is not
 * called here.
 */
private class OpacitySliderChange(private val opacity: MutableState<Float>) : (Float) -> Unit {
    override fun invoke(v: Float) { opacity.value = v }
}
