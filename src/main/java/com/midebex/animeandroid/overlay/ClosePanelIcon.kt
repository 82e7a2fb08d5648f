/*
 * Draws the rounded close cross at 19 dp, labelled "Close panel" for accessibility services.
 */
package com.midebex.animeandroid.overlay

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midebex.animeandroid.ui.TextMain

/**
 * It uses TextMain rather than TextMuted, unlike every other close icon here, and it is the
 * largest of them.
 */
@Composable
private fun ClosePanelIcon() { Icon(Icons.Rounded.Close, "Close panel", Modifier.size(19.dp), TextMain) }
