package com.midebex.animeandroid.ui

import com.midebex.animeandroid.AppViewModel

/**
 * Zero-argument callback that asks the view model to connect each time it is invoked.
 */
private class ConnectAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() { vm.connect() }
}
