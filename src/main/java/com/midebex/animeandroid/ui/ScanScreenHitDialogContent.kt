/*
 * Renders the body of a dialog for one scan hit: its address, fields for a new value and a note,
 * and four actions. The value and note live in MutableState objects owned by the caller, so typing
 * updates them and each action reads them, trimmed, at click time. Write, freeze and save go
 * through AppViewModel, and copy uses the clipboard. Write closes the dialog only on success, save
 * always closes it, and freeze and copy leave it open.
 */
package com.midebex.animeandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midebex.animeandroid.AppViewModel
import com.midebex.animeandroid.core.Hit
import com.midebex.animeandroid.core.SavedEntry

/**
 * The frozen flag is a snapshot passed in by the caller, and toggling freeze here does not change
 * it. The Freeze/Unfreeze label and the frozen value that gets saved only change when the caller
 * builds this object again with a new flag.
 */
internal class ScanScreenHitDialogContent(
    private val hit: Hit,
    private val onDismiss: () -> Unit,
    private val valueState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val frozen: Boolean,
    private val model: AppViewModel,
    private val clipboard: ClipboardManager,
) {

    /**
     * Emits its rows and spacers into the caller's column, so it must be called as part of a
     * Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                SectionLabel("Address")
                Text(formatAddr(hit.addr), color = AnimeCyan, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = Mono)
            }
            IconButton(onClick = onDismiss) {
                Icon(Icons.Rounded.Close, "Close")
            }
        }
        Spacer(Modifier.height(10.dp))
        AnimeField(valueState.value, { valueState.value = it }, "New value (${hit.type.label})")
        Spacer(Modifier.height(8.dp))
        AnimeField(noteState.value, { noteState.value = it }, "Note (optional)")
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Disabled while the value is empty or only whitespace. The view model's callback
            // closes the dialog only when ok is true, so a failed write keeps the typed value on
            // screen.
            AnimeButton("Write", Modifier.weight(1f), enabled = valueState.value.isNotBlank(), onClick = writeHitAction(model, hit, valueState, onDismiss))
            GhostButton(if (frozen) "Unfreeze" else "Freeze", Modifier.weight(1f), icon = if (frozen) Icons.Rounded.LockOpen else Icons.Rounded.Lock, onClick = freezeHitAction(model, hit, valueState))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            GhostButton("Copy", Modifier.weight(1f), icon = Icons.Rounded.ContentCopy, onClick = copyHitAction(clipboard, hit))
            GhostButton("Save", Modifier.weight(1f), icon = Icons.Rounded.Bookmark, onClick = saveHitAction(model, hit, frozen, onDismiss, noteState, valueState))
        }
    }
}

// Button actions for the hit dialog.
private fun writeHitAction(vm: AppViewModel, hit: Hit, value: MutableState<String>, onDismiss: () -> Unit): () -> Unit = {
    vm.writeValue(hit, value.value.trim()) { ok -> if (ok) onDismiss() }
}

private fun freezeHitAction(vm: AppViewModel, hit: Hit, value: MutableState<String>): () -> Unit = {
    vm.toggleFreeze(hit.addr, hit.type, value.value.trim())
}

/**
 * Copies the address as bare lowercase hex with no prefix, so 4096 becomes 1000.
 */
private fun copyHitAction(clipboard: ClipboardManager, hit: Hit): () -> Unit = {
    clipboard.setText(AnnotatedString(hit.addr.toString(16)))
}

// Saves the address to the book under the target's package, with the note and value, then closes.
private fun saveHitAction(
    vm: AppViewModel, hit: Hit, frozen: Boolean, onDismiss: () -> Unit,
    note: MutableState<String>, value: MutableState<String>,
): () -> Unit = {
    vm.target?.let { t ->
        vm.saveAddress(SavedEntry(t.packageName ?: t.name, t.label, hit.addr, hit.type, note.value.trim(), frozen, value.value.trim()))
        // The toast sits inside let, so with no target nothing is saved or shown, but the dialog
        // still closes below.
        vm.toast("Saved ${formatAddr(hit.addr)}")
    }
    onDismiss()
}
