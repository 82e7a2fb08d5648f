package com.midebex.animeandroid.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so only this module can build these tabs.
 */
internal data class BottomTab(val label: String, val icon: ImageVector)
