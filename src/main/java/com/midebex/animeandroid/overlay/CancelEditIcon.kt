/*
 * Draws the rounded close cross at 14 dp in TextMuted, labelled "Cancel edit" for accessibility
 * services.
 */
package com.midebex.animeandroid.overlay

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midebex.animeandroid.ui.TextMuted

/**
 * Matches CloseEditorIcon in glyph, size and tint; only the spoken label differs.
 */
@Composable
private fun CancelEditIcon() { Icon(Icons.Rounded.Close, "Cancel edit", Modifier.size(14.dp), TextMuted) }
