/*
 * Shows the saved addresses held by the view model, one tappable row per entry, or an empty state
 * when the list has none. Tapping a row puts that entry into local `editing` state, which opens an
 * edit dialog over the screen; dismissing the dialog sets it back to null. The dialog copies the
 * entry's freeze value and note into its own state once, then hands those holders to the dialog
 * content.
 */
package com.midebex.animeandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.midebex.animeandroid.AppViewModel
import com.midebex.animeandroid.core.SavedEntry

@Composable
fun SavedScreen(vm: AppViewModel) {
    // Holds the entry whose dialog is open, or null for no dialog. A row click sets it, and the
    // dialog's onDismiss clears it.
    var editing by remember { mutableStateOf<SavedEntry?>(null) }
    Column(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)) {
            GradientTitle("ADDRESS BOOK", fontSize = 22.sp)
            // The count comes straight from vm.saved, so three entries read "3 saved · …".
            Text("${vm.saved.size} saved · addresses live only for the current session",
                color = TextDim, fontSize = 9.sp, letterSpacing = 0.8.sp)
        }
        // An empty list shows only the hint card, with no LazyColumn, but the dialog below can
        // still appear.
        if (vm.saved.isEmpty()) {
            EmptyState("Nothing saved yet",
                "Open a scan result and tap SAVE to pin that address here.",
                Icons.Rounded.Bookmark)
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by key keeps each row tied to its entry when the list changes. Keys are
                // unique, since saveAddress replaces an entry with the same key.
                items(vm.saved, key = { it.key }) { entry ->
                    SavedRow(entry, onClick = { editing = entry })
                }
            }
        }
    }
    // The dialog sits outside the Column, so it opens over both the list and the empty state.
    // The dialog gets the entry as the list holds it now, so its Freeze/Release follows the FROZEN tag.
    editing?.let { e -> SavedDialog(vm, vm.saved.find { it.key == e.key } ?: e, onDismiss = { editing = null }) }
}

@Composable
private fun SavedRow(entry: SavedEntry, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(SurfaceDark.copy(alpha = 0.85f))
        .border(1.dp, BorderSoft.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
        .clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(36.dp).clip(RoundedCornerShape(11.dp))
            .background(SurfaceHi),
            contentAlignment = Alignment.Center) {
            // Frozen entries get a cyan lock and the rest a violet bookmark, matching the FROZEN
            // tag at the row's end.
            Icon(if (entry.frozen) Icons.Rounded.Lock else Icons.Rounded.Bookmark,
                null, Modifier.size(17.dp),
                tint = if (entry.frozen) AnimeCyan else AnimeViolet)
        }
        Spacer(Modifier.width(11.dp))
        // weight(1f) gives the text column all the width the icon box and tag leave, which keeps
        // the FROZEN tag at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // A blank note, including one that is only whitespace, falls back to the app label as
            // the title. For example, a note of "  " shows appLabel here.
            Text(entry.note.ifBlank { entry.appLabel }, color = TextMain,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text("${formatAddr(entry.addr)} · ${entry.type.label}",
                color = TextMuted, fontSize = 9.sp, fontFamily = Mono)
            // The app label gets its own line only when the note took the title, so the label
            // never shows twice.
            if (entry.note.isNotBlank())
                Text(entry.appLabel, color = TextDim, fontSize = 9.sp, maxLines = 1)
        }
        if (entry.frozen)
            Text("FROZEN", color = AnimeCyan, fontSize = 8.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}

@Composable
private fun SavedDialog(vm: AppViewModel, entry: SavedEntry, onDismiss: () -> Unit) {
    // Seeded once from the entry when the dialog opens; the remember has no key, so it is not
    // re-seeded while the dialog stays open.
    val value = remember { mutableStateOf(entry.freezeValue) }
    // The note is seeded the same way, so edits typed in the dialog stay local until the content
    // acts on them.
    val note = remember { mutableStateOf(entry.note) }
    // Dialog calls onDismiss when the user taps outside or presses back, which clears `editing` in
    // SavedScreen and closes the dialog.
    Dialog(onDismiss) {
        GlassCard(Modifier.fillMaxWidth(), AnimeCyan) {
            // The MutableState holders themselves are passed, not their values, so the content can
            // both read and write the edited value and note.
            SavedDialogColumnContent(onDismiss, entry, value, note, vm)
        }
    }
}
