package com.midebex.animeandroid.ui

import com.midebex.animeandroid.AppViewModel

/**
 * Callback that sets the view model's region mode to 1 each time it is invoked.
 */
private class SelectRegionModeSecondAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() { vm.updateRegionMode(1) }
}
