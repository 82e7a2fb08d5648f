package com.midebex.animeandroid.ui

import androidx.compose.runtime.MutableState
import com.midebex.animeandroid.AppViewModel
import kotlin.math.roundToInt

/**
 * Rounds the opacity state's float to the nearest integer, e.g. 79.4 becomes 79, and sends it as
 * the bubble opacity.
 */
private class ApplyOpacityAction(private val vm: AppViewModel, private val opacity: MutableState<Float>) : () -> Unit {
    override fun invoke() { vm.updateBubbleOpacity(opacity.value.roundToInt()) }
}
