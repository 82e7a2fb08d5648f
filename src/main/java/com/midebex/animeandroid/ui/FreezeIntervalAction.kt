package com.midebex.animeandroid.ui

import com.midebex.animeandroid.AppViewModel

/**
 * Each call passes the millisecond value fixed at construction to the view model's freeze
 * interval.
 */
private class FreezeIntervalAction(private val vm: AppViewModel, private val ms: Int) : () -> Unit {
    override fun invoke() { vm.updateFreezeInterval(ms) }
}
