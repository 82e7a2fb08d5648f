/*
 * Draws the rounded open-in-new glyph, tinted TextMuted and fixed at 17 dp, labelled "Open full
 * editor" for accessibility services.
 */
package com.midebex.animeandroid.overlay

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midebex.animeandroid.ui.TextMuted

/**
 * Its size is the same as BackIcon, and its tint is the same muted colour.
 */
@Composable
private fun OpenFullEditorIcon() { Icon(Icons.Rounded.OpenInNew, "Open full editor", Modifier.size(17.dp), TextMuted) }
