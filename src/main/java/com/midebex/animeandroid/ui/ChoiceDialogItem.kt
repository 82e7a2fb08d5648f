/*
 * Draws one row of a single-choice list, with a radio mark and the label at the given index,
 * styled by whether the shared chosen state points at that row. Tapping the row runs a
 * ChoiceDialogSelect, which writes this row's position into the same state, so rows reading it
 * recompose with the new selection.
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChoiceDialogItem(private val chosen: MutableIntState, private val items: List<String>) {
    /**
     * As a member extension, Item can only be called where this object and a LazyItemScope are
     * both receivers.
     */
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // chosen holds a 1-based position: index 0 is selected when chosen is 1, and a value of 0
        // matches no row.
        val isSelected = chosen.intValue == index + 1
        // A selected row is pink at 18% alpha, and every other row is SurfaceHi at 60%.
        val bgColor = (if (isSelected) AnimePink else SurfaceHi).copy(alpha = if (isSelected) 0.18f else 0.6f)
        val borderColor = if (isSelected) AnimePink.copy(alpha = 0.6f) else BorderSoft
        // Keyed on index, so this row reuses the same handler across recompositions.
        val onClick = remember(index) { ChoiceDialogSelect(index, chosen) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(bgColor)
                .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (isSelected) "◉" else "○",
                color = if (isSelected) AnimePink else TextDim,
                fontSize = 12.sp,
            )
            Spacer(Modifier.width(8.dp))
            // index must lie within items, or this lookup throws.
            Text(
                items[index],
                color = if (isSelected) TextMain else TextMuted,
                fontSize = 11.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
