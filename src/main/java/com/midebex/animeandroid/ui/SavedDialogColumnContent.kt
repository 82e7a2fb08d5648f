/*
 * Builds the body of the edit dialog for one saved entry: a header with the entry's label,
 * formatted address and type, then editable Value and Note fields, then Write, Freeze/Release,
 * Delete and Close buttons. The text fields read from and write to MutableState objects owned by
 * the caller. Each button's click handler is built by a private helper that calls the view model
 * and then usually dismisses the dialog and shows a toast. Handlers read value.value and
 * note.value only when clicked, so they always see the latest text typed.
 */
package com.midebex.animeandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midebex.animeandroid.AppViewModel
import com.midebex.animeandroid.core.SavedEntry

// Content of the edit dialog card for a saved entry.
@Composable
internal fun ColumnScope.SavedDialogColumnContent(
    onDismiss: () -> Unit,
    entry: SavedEntry,
    value: MutableState<String>,
    note: MutableState<String>,
    vm: AppViewModel,
) {
    // The inner Column has weight(1f), so it takes all the width left over and keeps the close
    // button pinned to the row's end.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionLabel(entry.appLabel)
            Text(formatAddr(entry.addr), color = AnimeCyan, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = Mono)
            Text(entry.type.label, color = TextDim, fontSize = 9.sp, letterSpacing = 1.sp)
        }
        IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, null, tint = TextDim) }
    }
    Spacer(Modifier.height(10.dp))
    // Each keystroke replaces the caller's state directly, which recomposes this content and
    // re-evaluates the Write button's enabled flag.
    AnimeField(value.value, { value.value = it }, "Value")
    Spacer(Modifier.height(8.dp))
    AnimeField(note.value, { note.value = it }, "Note", singleLine = false)
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Write stays disabled while the value is empty or only whitespace, so this button never
        // sends a blank value to writeAddress.
        AnimeButton("Write", Modifier.weight(1f), enabled = value.value.isNotBlank(), onClick = savedWriteAction(vm, entry, value, onDismiss, note))
        // The label and icon follow entry.frozen as passed in, so they change only when the caller
        // supplies an updated entry.
        GhostButton(if (entry.frozen) "Release" else "Freeze", Modifier.weight(1f), icon = if (entry.frozen) Icons.Rounded.LockOpen else Icons.Rounded.Lock, onClick = savedFreezeAction(entry, vm, value))
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        GhostButton("Delete", Modifier.weight(1f), icon = Icons.Rounded.Delete, onClick = savedDeleteAction(vm, entry, onDismiss))
        GhostButton("Close", Modifier.weight(1f), onClick = onDismiss)
    }
}

// Button actions for the dialog.
private fun savedWriteAction(vm: AppViewModel, entry: SavedEntry, value: MutableState<String>, onDismiss: () -> Unit, note: MutableState<String>): () -> Unit {
    // Writes and keeps the note before dismissing; the toast takes the address from the entry
    // captured when the action was built.
    return {
        vm.writeAddress(entry.addr, entry.type, value.value) {}
        vm.updateNote(entry, note.value)
        onDismiss(); vm.toast("Written ${formatAddr(entry.addr)}")
    }
}

private fun savedFreezeAction(entry: SavedEntry, vm: AppViewModel, value: MutableState<String>): () -> Unit {
    return {
        // The new flag is the inverse of the entry snapshot; for example, frozen=false gives
        // toggled=true, and both calls below receive that same flag.
        val toggled = !entry.frozen
        // The saved record receives the field text as typed, even when it is blank.
        vm.setSavedFrozen(entry, toggled, value.value)
        // A blank field falls back to the stored freezeValue; for example, "" uses
        // entry.freezeValue, while "100" uses "100".
        vm.setFreeze(entry.addr, entry.type, value.value.ifBlank { entry.freezeValue }, toggled)
        val stateText = if (toggled) "on" else "off"
        vm.toast("Freeze $stateText")
    }
}

private fun savedDeleteAction(vm: AppViewModel, entry: SavedEntry, onDismiss: () -> Unit): () -> Unit {
    // Deletes first, then dismisses, then toasts with the address taken from the entry captured
    // when the action was built.
    return { vm.deleteSaved(entry); onDismiss(); vm.toast("Deleted ${formatAddr(entry.addr)}") }
}
