/*
 * Draws the rounded pencil glyph, tinted TextMuted and fixed at 15 dp, labelled "Modify freeze
 * value" for accessibility services.
 */
package com.midebex.animeandroid.overlay

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midebex.animeandroid.ui.TextMuted

/**
 * It takes no parameters, so size and tint cannot be changed by callers.
 */
@Composable
private fun ModifyFreezeValueIcon() { Icon(Icons.Rounded.Edit, "Modify freeze value", Modifier.size(15.dp), TextMuted) }
