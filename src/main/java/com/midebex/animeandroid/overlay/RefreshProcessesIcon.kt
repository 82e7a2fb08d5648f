/*
 * Draws the rounded refresh arrow, tinted TextMuted and fixed at 16 dp, labelled "Refresh
 * processes" for accessibility services.
 */
package com.midebex.animeandroid.overlay

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midebex.animeandroid.ui.TextMuted

/**
 * Same glyph, size and tint as RefreshValuesIcon; only the spoken label differs.
 */
@Composable
private fun RefreshProcessesIcon() { Icon(Icons.Rounded.Refresh, "Refresh processes", Modifier.size(16.dp), TextMuted) }
