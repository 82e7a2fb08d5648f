/*
 * Draws the rounded snowflake glyph, tinted AnimeCyan and fixed at 15 dp, labelled "Unfreeze" for
 * accessibility services.
 */
package com.midebex.animeandroid.overlay

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midebex.animeandroid.ui.AnimeCyan

/**
 * It is the only icon here tinted with the AnimeCyan accent instead of a text colour.
 */
@Composable
private fun UnfreezeIcon() { Icon(Icons.Rounded.AcUnit, "Unfreeze", Modifier.size(15.dp), AnimeCyan) }
