/*
 * Draws the rounded refresh arrow, tinted TextMuted and fixed at 16 dp, labelled "Refresh values"
 * for accessibility services.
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
 * It is internal rather than private, so other files in this module can call it.
 */
@Composable
internal fun RefreshValuesIcon() { Icon(Icons.Rounded.Refresh, "Refresh values", Modifier.size(16.dp), TextMuted) }
