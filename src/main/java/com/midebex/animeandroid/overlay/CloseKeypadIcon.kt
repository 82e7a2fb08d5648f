/*
 * Draws the rounded close cross, tinted TextMuted and fixed at 15 dp, labelled "Close keypad" for
 * accessibility services.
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
 * It is one dp larger than the editor close icons and has the same tint.
 */
@Composable
private fun CloseKeypadIcon() { Icon(Icons.Rounded.Close, "Close keypad", Modifier.size(15.dp), TextMuted) }
