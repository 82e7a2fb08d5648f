package com.midebex.animeandroid.ui

import com.midebex.animeandroid.AppViewModel

/**
 * Callback that asks the view model to unfreeze all each time it is invoked.
 */
private class UnfreezeAllAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() { vm.unfreezeAll() }
}
