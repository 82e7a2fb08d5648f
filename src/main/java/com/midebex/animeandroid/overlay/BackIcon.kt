/*
 * Draws the rounded back arrow, tinted TextMuted and fixed at 17 dp, labelled "Back" for
 * accessibility services.
 */
package com.midebex.animeandroid.overlay

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midebex.animeandroid.ui.TextMuted

/**
 * It takes no parameters, so callers cannot change its size, tint or label.
 */
@Composable
private fun BackIcon() { Icon(Icons.Rounded.ArrowBack, "Back", Modifier.size(17.dp), TextMuted) }
