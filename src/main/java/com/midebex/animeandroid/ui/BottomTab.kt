package com.midebex.animeandroid.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can build these tabs.
 */
private data class BottomTab(val label: String, val icon: ImageVector)
