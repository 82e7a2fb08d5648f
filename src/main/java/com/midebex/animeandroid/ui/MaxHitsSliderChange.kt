package com.midebex.animeandroid.ui

import androidx.compose.runtime.MutableState

/**
 * Slider change handler that only stores the new float in the state; nothing reaches the view
 * model here.
 */
private class MaxHitsSliderChange(private val slider: MutableState<Float>) : (Float) -> Unit {
    override fun invoke(v: Float) { slider.value = v }
}
