package com.midebex.animeandroid.ui

import com.midebex.animeandroid.AppViewModel

/**
 * Callback with the same effect as ConnectAction: each call runs the view model's connect again.
 */
private class ConnectRetryAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() { vm.connect() }
}
