/*
 * Shows the bottom bar with tabState's index selected and stores each index it reports back.
 */
package com.midebex.animeandroid.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AppShellBottomBar(tabState: MutableState<Int>) {
    AnimeBottomBar(selected = getTab(tabState)) { setTab(tabState, it) }
}
