/*
 * Draws one row of a multi-select list as a tappable checkbox line, with its state kept in a
 * shared SnapshotStateList by position. Reading checked[index] during composition makes the row
 * recompose whenever that entry is flipped.
 */
package com.midebex.animeandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Single toggleable item inside [MultiDialog]. Tap the row to toggle
 * its checked state; the box character flips between ☐ and ☑.
 */
@Composable
internal fun LazyItemScope.MultiDialogItem(
    checked: SnapshotStateList<Boolean>,
    items: List<String>,
    index: Int
) {
    // Keyed on index, so the lambda is rebuilt only when the row's position changes; each tap
    // flips that entry, false to true or back.
    val onClick = remember(index) { { checked[index] = !checked[index] } }
    // Checked rows get a faint cyan fill, and unchecked rows a softened surface tone.
    val bg = if (checked[index]) AnimeCyan.copy(alpha = 0.14f) else SurfaceHi.copy(alpha = 0.6f)
    val border = if (checked[index]) AnimeCyan.copy(alpha = 0.55f) else BorderSoft
    // The same 12dp rounded shape is used to clip, fill and outline the row, so the corners match.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (checked[index]) "☑" else "☐",
            color = if (checked[index]) AnimeCyan else TextDim,
            fontSize = 13.sp
        )
        Spacer(Modifier.width(8.dp))
        // index must be valid in both items and checked, or the lookups throw.
        Text(
            items[index],
            color = if (checked[index]) TextMain else TextMuted,
            fontSize = 11.5.sp
        )
    }
}
