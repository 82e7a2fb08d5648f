/*
 * Picks the screen for the current tab index inside a full-size box padded by the given insets and
 * the status bar. Because the index lives in MutableState, any setTab call recomposes this page
 * and swaps the screen.
 */
package com.midebex.animeandroid.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.midebex.animeandroid.AppViewModel

@Composable
internal fun AppShellPage(padding: PaddingValues, vm: AppViewModel, tabState: MutableState<Int>) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Any index other than 0, 1 or 2, including negative ones, falls through to settings. The
        // scan screen's callback moves to tab 1, and the process screen's callback returns to tab
        // 0.
        when (getTab(tabState)) {
            0 -> ScanScreen(vm) { setTab(tabState, 1) }
            1 -> ProcessScreen(vm) { setTab(tabState, 0) }
            2 -> SavedScreen(vm)
            else -> SettingsScreen(vm)
        }
    }
}
