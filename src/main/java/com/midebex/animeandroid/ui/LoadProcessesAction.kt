package com.midebex.animeandroid.ui

import com.midebex.animeandroid.AppViewModel

/**
 * Callback that asks the view model to load processes each time it is invoked.
 */
private class LoadProcessesAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() { vm.loadProcesses() }
}
