package com.midebex.animeandroid.ui

import com.midebex.animeandroid.AppViewModel

/**
 * Callback that calls the view model's detach each time it is invoked.
 */
private class DetachAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() { vm.detach() }
}
