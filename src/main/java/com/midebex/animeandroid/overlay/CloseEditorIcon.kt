/*
 * Draws the rounded close cross at 14 dp in TextMuted, labelled "Close editor" for accessibility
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
 * Matches CancelEditIcon in glyph, size and tint; only the spoken label tells them apart.
 */
@Composable
private fun CloseEditorIcon() { Icon(Icons.Rounded.Close, "Close editor", Modifier.size(14.dp), TextMuted) }
