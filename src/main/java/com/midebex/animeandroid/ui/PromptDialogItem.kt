/*
 * Renders one entry of a prompt form inside a lazy list. It reads the field description from
 * promptData and the editable state from values or checkboxes at the same index. A field of type
 * "checkbox" shows a tappable ON/OFF row that flips checkboxes[i]. Every other type shows a
 * single-line text field that writes values[i]. Both are snapshot lists, so each write recomposes
 * the item.
 */
package com.midebex.animeandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All three lists share one index, so values and checkboxes must each hold at least as many
 * entries as promptData. Only the list that matches the field's type is used for a given entry.
 */
internal class PromptDialogItem(
    private val promptData: List<PromptField>,
    private val values: SnapshotStateList<String>,
    private val checkboxes: SnapshotStateList<Boolean>,
) {
    @Composable
    fun LazyItemScope.Item(i: Int) {
        val field = promptData[i]
        Column(Modifier, Arrangement.Top, Alignment.Start) {
            Text(field.label, color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // Only the exact string "checkbox" selects the toggle, and any other or unknown type
            // falls through to the text field.
            if (field.type == "checkbox") {
                // clickable comes after clip and before padding, so the whole rounded, padded row
                // is the tap target and the ripple stays inside the corners.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(SurfaceHi.copy(alpha = 0.6f))
                        .clickable {
                            // Inverts the stored flag, so false becomes true. The glyph and the
                            // ON/OFF label below re-read it on recomposition.
                            checkboxes[i] = !checkboxes[i]
                        }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        if (checkboxes[i]) "☑" else "☐",
                        color = if (checkboxes[i]) AnimeCyan else TextDim,
                        fontSize = 14.sp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (checkboxes[i]) "ON" else "OFF",
                        color = if (checkboxes[i]) AnimeCyan else TextMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                // Each edit is stored unchanged. A "number" type only picks the numeric soft
                // keyboard, so values[i] may still hold any text.
                TextField(
                    value = values[i],
                    onValueChange = { values[i] = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = TextMain, fontSize = 12.5.sp, fontFamily = Mono),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (field.type == "number") KeyboardType.Number else KeyboardType.Text,
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = SurfaceHi.copy(alpha = 0.8f),
                        unfocusedContainerColor = SurfaceHi.copy(alpha = 0.5f),
                        cursorColor = AnimePink,
                        focusedIndicatorColor = AnimePink,
                        unfocusedIndicatorColor = BorderSoft,
                    ),
                )
            }
        }
    }
}
