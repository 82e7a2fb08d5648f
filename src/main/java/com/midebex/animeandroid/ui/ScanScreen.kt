/*
 * Builds the memory-scan screen as one scrolling list: header, root notices, target card, search
 * card, results header, hit rows and a load-more button, all reading live state from the view
 * model. ScanScreen keeps the search inputs (type, mode, two values and a key) in remembered
 * state, derives a ScanQuery from them and passes both to the search card. Freeze, refresh, reset,
 * retry and load-more actions go back to the view model. Tapping a hit row stores that hit as the
 * one being edited, which shows a dialog over the list until it is dismissed.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.midebex.animeandroid.AppViewModel
import com.midebex.animeandroid.RootState
import com.midebex.animeandroid.core.Hit
import com.midebex.animeandroid.core.ScanQuery
import com.midebex.animeandroid.core.SearchMode
import com.midebex.animeandroid.core.ValueType
import java.util.Locale

/**
 * Entry point of the screen; onPickProcess is called from the target card in both its attached and
 * empty layouts.
 */
@Composable
fun ScanScreen(vm: AppViewModel, onPickProcess: () -> Unit) {
    // The form fields are held here with remember, so they survive recomposition but start over
    // when ScanScreen leaves composition.
    val type = remember { mutableStateOf(ValueType.AUTO) }
    val mode = remember { mutableStateOf(SearchMode.EXACT) }
    val v1 = remember { mutableStateOf("") }
    val v2 = remember { mutableStateOf("") }
    // The key field starts as "0" rather than empty and is trimmed like the values before it
    // reaches the query.
    val key = remember { mutableStateOf("0") }
    // Null means no dialog; a row click sets it and the dialog's dismiss clears it.
    var editing by remember { mutableStateOf<Hit?>(null) }
    val needsValue = !mode.value.isFuzzy
    val isRange = mode.value == SearchMode.RANGE
    // Search needs an attached target, no scan in progress and, for non-fuzzy modes, a non-blank
    // first value: EXACT with v1 = "  " stays disabled, while a fuzzy mode with an empty v1 is
    // enabled.
    val canSearch = vm.target != null && !vm.scanning && (!needsValue || v1.value.isNotBlank())
    // Rebuilt only when one of the five inputs changes, with every text trimmed, so " 100 "
    // becomes "100".
    val query = remember(type.value, mode.value, v1.value, v2.value, key.value) {
        ScanQuery(type.value, mode.value, v1.value.trim(), v2.value.trim(), key.value.trim())
    }

    // The header and forms are list items too, so the whole screen scrolls as one column with the
    // results.
    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { TopHeader(vm) }

        // rootState holds one value, so at most one notice shows; GRANTED and CHECKING show
        // neither.
        if (vm.rootState == RootState.DENIED) {
            item { RootDeniedNotice(vm) }
        }
        if (vm.rootState == RootState.ROOTLESS) {
            item { RootlessNotice() }
        }

        item { TargetCard(vm, onPickProcess) }

        item {
            SearchCard(
                vm = vm,
                type = type,
                mode = mode,
                needsValue = needsValue,
                isRange = isRange,
                v1 = v1,
                v2 = v2,
                key = key,
                canSearch = canSearch,
                query = query
            )
        }

        item { ResultsHeader(vm) }

        if (vm.hits.isEmpty()) {
            item { EmptyResults(vm) }
        }
        // Lazy list keys must be unique, so each address may appear only once in vm.hits; a
        // missing entry in vm.frozen counts as not frozen.
        items(vm.hits, key = { it.addr }) { hit ->
            HitRow(
                hit = hit,
                frozen = vm.frozen[hit.addr] == true,
                onClick = { editing = hit },
                onFreeze = { vm.toggleFreeze(hit.addr, hit.type, hit.value) }
            )
        }

        // Shown while fewer hits are loaded than were found, for example 100 loaded of 2,500.
        if (vm.hits.size < vm.hitCount) {
            item { LoadMore(vm) }
        }
    }

    // Drawn outside the list, so the dialog does not scroll with it and appears at most once.
    editing?.let { h ->
        HitDialog(vm, h, onDismiss = { editing = null })
    }
}

// ─────────────── Top header ───────────────

@Composable
private fun TopHeader(vm: AppViewModel) {
    // The title column takes the remaining width through weight, which pushes the badge to the
    // right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            GradientTitle("ANIME ANDROID", fontSize = 23.sp)
            Text("MEMORY STUDIO · GG-CLASS ENGINE",
                color = TextDim, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
        }
        RootBadge(vm.rootState)
    }
}

@Composable
fun RootBadge(state: RootState) {
    // The when covers every RootState, so a new state must add its own colour and label here.
    val (c, t) = when (state) {
        RootState.GRANTED -> Good to "ROOT"
        RootState.ROOTLESS -> AnimeCyan to "VIRTUAL"
        RootState.CHECKING -> AnimeGold to "…"
        RootState.DENIED -> Danger to "NO ROOT"
    }
    // One colour tints the dot and the label, and at 45% alpha the border too.
    Row(
        Modifier.clip(RoundedCornerShape(20.dp))
            .background(SurfaceDark.copy(alpha = 0.8f))
            .border(1.dp, c.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Dot(c); Spacer(Modifier.width(6.dp))
        Text(t, color = c, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}

// ─────────────── Target card ───────────────

@Composable
private fun TargetCard(vm: AppViewModel, onPickProcess: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), accent = AnimeViolet) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Copied into a local val so the null check smart-casts for the rest of the branch.
            val t = vm.target
            if (t != null) {
                AppIcon(t.icon, size = 44.dp, contentDescription = t.label)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(t.label, color = TextMain, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1)
                    // Falls back to the process name when packageName is null.
                    Text("PID ${t.pid} · ${t.packageName ?: t.name}",
                        color = TextMuted, fontSize = 10.sp, maxLines = 1)
                }
                // With a target this is a plain text button; without one, the gradient SELECT
                // button below calls the same onPickProcess.
                Box(Modifier.clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onPickProcess)
                    .padding(horizontal = 8.dp, vertical = 6.dp)) {
                    Text("CHANGE", color = AnimeCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
            } else {
                Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(SurfaceSoft),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Memory, null, Modifier.size(22.dp), tint = TextDim)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("No target", color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Attach to a running app", color = TextMuted, fontSize = 10.sp)
                }
                Box(Modifier.clip(RoundedCornerShape(12.dp))
                    .background(Brush.horizontalGradient(listOf(AnimePink, AnimeViolet)))
                    .clickable(onClick = onPickProcess)
                    .padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text("SELECT", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// ─────────────── Results header ───────────────

@Composable
private fun ResultsHeader(vm: AppViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            SectionLabel("Results")
            Row(verticalAlignment = Alignment.Bottom) {
                // Locale.US with %,d always groups with commas whatever the device locale, so
                // 1234567 shows as "1,234,567".
                Text(String.format(Locale.US, "%,d", vm.hitCount),
                    color = AnimePink, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.width(8.dp))
                // lastQuery is null before the first scan, which shows the waiting text.
                Text(vm.lastQuery?.describe() ?: "waiting for scan",
                    color = TextMuted, fontSize = 10.sp, modifier = Modifier.padding(bottom = 5.dp))
            }
            Text(vm.statusText, color = TextDim, fontSize = 10.sp, maxLines = 2)
        }
        // Refresh re-reads the current page through the view model, and the button beside it
        // resets the whole search.
        IconButton(onClick = { vm.refreshPage() }) {
            RefreshGlyph()
        }
        IconButton(onClick = { vm.resetSearch() }) {
            ResetGlyph()
        }
    }
}

// ─────────────── Hit row ───────────────

@Composable
internal fun HitRow(hit: Hit, frozen: Boolean, onClick: () -> Unit, onFreeze: () -> Unit) {
    // A frozen row gets a cyan border and a cyan value, so its lock state shows without reading
    // the icon.
    val border = if (frozen) AnimeCyan.copy(alpha = 0.4f) else BorderSoft.copy(alpha = 0.6f)
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceDark.copy(alpha = 0.85f))
            .border(1.dp, border, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // hit.index is zero-based and shown one-based, so index 0 reads "#1"; the fixed 46dp width
        // keeps the address columns aligned.
        Text("#${hit.index + 1}", color = TextDim, fontSize = 9.sp,
            fontFamily = Mono, modifier = Modifier.width(46.dp))
        Column(Modifier.weight(1f)) {
            Text(formatAddr(hit.addr), color = TextMain, fontSize = 12.sp, fontFamily = Mono)
            Text(hit.type.label, color = TextDim, fontSize = 8.sp, letterSpacing = 0.8.sp)
        }
        // The value text is drawn as the Hit holds it, with no reformatting here.
        Text(hit.value, color = if (frozen) AnimeCyan else AnimePink,
            fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Mono)
        Spacer(Modifier.width(6.dp))
        // Freezing passes the row's current value, address and type to the view model.
        IconButton(onClick = onFreeze, modifier = Modifier.size(32.dp)) {
            Icon(if (frozen) Icons.Rounded.Lock else Icons.Rounded.LockOpen, "Freeze",
                Modifier.size(16.dp), tint = if (frozen) AnimeCyan else TextDim)
        }
    }
}

// ─────────────── Search card ───────────────

@Composable
private fun SearchCard(
    vm: AppViewModel,
    type: MutableState<ValueType>,
    mode: MutableState<SearchMode>,
    needsValue: Boolean,
    isRange: Boolean,
    v1: MutableState<String>,
    v2: MutableState<String>,
    key: MutableState<String>,
    canSearch: Boolean,
    query: ScanQuery,
) {
    // Only wraps the content in a card; the inputs go down as MutableState so the content writes
    // straight back into ScanScreen's fields.
    GlassCard(Modifier.fillMaxWidth(), accent = AnimePink) {
        ScanScreenContent(needsValue, vm, type, mode, isRange, v1, v2, key, canSearch, query)
    }
}

// ─────────────── Notices and list ends ───────────────

@Composable
private fun RootDeniedNotice(vm: AppViewModel) {
    // rootDetail explains the failure, and Retry runs vm.connect() again.
    GlassCard(Modifier.fillMaxWidth(), accent = Danger) {
        Text("Engine offline", color = TextMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(vm.rootDetail, color = TextMuted, fontSize = 10.sp)
        Spacer(Modifier.height(10.dp))
        AnimeButton("Retry", Modifier.fillMaxWidth(), icon = Icons.Rounded.Refresh) { vm.connect() }
    }
}

@Composable
private fun RootlessNotice() {
    GlassCard(Modifier.fillMaxWidth(), accent = AnimeCyan) {
        Text("Virtual space", color = TextMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("No root: the in-process engine reaches same-uid targets only.", color = TextMuted, fontSize = 10.sp)
    }
}

@Composable
private fun EmptyResults(vm: AppViewModel) {
    // The message follows the next step the user must take: pick a process first, then search.
    if (vm.target == null) EmptyState("No target", "Pick a process, then search for a value.", Icons.Rounded.Memory)
    else EmptyState("No results", "Enter a value and press Search.", Icons.Rounded.Search)
}

@Composable
private fun LoadMore(vm: AppViewModel) {
    // Shows progress as, for example, "Load more · 100 of 2,500"; each press asks the view model
    // for more hits.
    GhostButton(
        String.format(Locale.US, "Load more · %,d of %,d", vm.hits.size, vm.hitCount),
        Modifier.fillMaxWidth(),
    ) { vm.loadMore() }
}

// ─────────────── Hit detail / edit dialog ───────────────

@Composable
private fun HitDialog(vm: AppViewModel, hit: Hit, onDismiss: () -> Unit) {
    // Starts from the hit's value when the dialog opens.
    val value = remember { mutableStateOf(hit.value) }
    // The note field starts empty each time the dialog is opened.
    val note = remember { mutableStateOf("") }
    // Taken from the composition here because the dialog content is a plain object and cannot read
    // composition locals itself.
    val clipboard = LocalClipboardManager.current
    // Read from the shared map, so the dialog recomposes with the new lock state after a toggle.
    val isFrozen = vm.frozen[hit.addr] == true
    // Dismissing from outside or with back runs onDismiss, which clears editing in ScanScreen and
    // removes the dialog.
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.fillMaxWidth(), accent = AnimePink) {
            // Content is a member of the content object, so it is called inside with() on a fresh
            // instance built from this composition's state.
            with(ScanScreenHitDialogContent(hit, onDismiss, value, note, isFrozen, vm, clipboard)) { Content() }
        }
    }
}
