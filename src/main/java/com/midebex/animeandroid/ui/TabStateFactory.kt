/*
 * Creates tab state that starts at index 0, which AppShellPage shows as the scan screen, and wraps
 * reading and writing its value.
 */
package com.midebex.animeandroid.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TabStateFactory : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}

/** The selected tab index held by [state]. */
internal fun getTab(state: MutableState<Int>): Int = state.value

internal fun setTab(state: MutableState<Int>, tab: Int) { state.value = tab }
