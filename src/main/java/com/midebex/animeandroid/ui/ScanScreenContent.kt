/*
 * Draws the scan controls inside a column: chip rows for value type and search mode, value fields,
 * action buttons and a progress bar. Every input writes back into MutableState holders that the
 * caller owns, and small factory functions build the lambdas that do the writing. The caller
 * derives needsValue, isRange, canSearch and query, so this code only reads them. Which buttons
 * appear depends on whether vm.lastQuery is set.
 */
package com.midebex.animeandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midebex.animeandroid.AppViewModel
import com.midebex.animeandroid.core.ScanQuery
import com.midebex.animeandroid.core.SearchMode
import com.midebex.animeandroid.core.ValueType

/**
 * Declared on ColumnScope so it can be placed directly inside a caller's Column. The canSearch
 * flag enables or disables the Search, New and Next scan buttons but has no effect on Clear.
 */
@Composable
internal fun ColumnScope.ScanScreenContent(
    needsValue: Boolean,
    vm: AppViewModel,
    type: MutableState<ValueType>,
    mode: MutableState<SearchMode>,
    isRange: Boolean,
    v1: MutableState<String>,
    v2: MutableState<String>,
    key: MutableState<String>,
    canSearch: Boolean,
    query: ScanQuery,
) {
    SectionLabel("Value type")
    Spacer(Modifier.height(8.dp))
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        content = typeChipContent(type),
    )
    Spacer(Modifier.height(14.dp))
    SectionLabel("Search mode")
    Spacer(Modifier.height(8.dp))
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        content = modeChipContent(mode),
    )
    Spacer(Modifier.height(14.dp))
    // With no value to enter, only a hint is shown, and its wording depends on the mode: UNKNOWN
    // gets the snapshot text and every other mode gets the capture text.
    if (needsValue) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // In range mode the layout reads From ~ To, and the two fields split the free width
            // equally through weight 1f each.
            AnimeField(v1.value, onV1Change(v1), if (isRange) "From" else "Value", Modifier.weight(1f))
            if (isRange) {
                Text("~", color = TextMuted, fontSize = 16.sp)
                AnimeField(v2.value, onV2Change(v2), "To", Modifier.weight(1f))
            }
            // The Key field appears only for the XOR type and has a fixed 86dp width, so the value
            // fields share whatever width is left.
            if (type.value == ValueType.XOR) AnimeField(key.value, onKeyChange(key), "Key", Modifier.width(86.dp))
        }
    } else {
        Text(
            when (mode.value) {
                SearchMode.UNKNOWN -> "Snapshots every address, then narrow with Changed / Increased / Decreased."
                else -> "First scan captures memory. Enter the new value on screen, then press NEXT SCAN."
            },
            color = TextMuted, fontSize = 11.sp, lineHeight = 16.sp,
        )
    }
    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        // A non-null lastQuery means a scan has already run, so the controls switch from starting
        // a search to refining one.
        if (vm.lastQuery != null) {
            GhostButton("New", Modifier.width(78.dp), enabled = canSearch, onClick = newScanAction(vm, query))
            // Fuzzy modes label this button Scan and other modes label it Next scan, but both
            // labels call refine.
            AnimeButton(
                if (mode.value.isFuzzy) "Scan" else "Next scan", Modifier.weight(1f),
                enabled = canSearch, icon = Icons.Rounded.Bolt, onClick = nextScanAction(vm, mode, v1, v2),
            )
        } else {
            AnimeButton(
                "Search", Modifier.weight(1f), enabled = canSearch,
                icon = Icons.Rounded.Search, onClick = searchAction(vm, query),
            )
            GhostButton("Clear", Modifier.width(96.dp), enabled = true, onClick = clearAction(vm, v1, v2))
        }
    }
    // The bar has no progress value, so it shows indeterminate activity for as long as vm.scanning
    // is true.
    if (vm.scanning) {
        Spacer(Modifier.height(12.dp))
        LinearProgressIndicator(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)), AnimePink, SurfaceHi,
        )
    }
}

// Chip rows: one chip a type or mode, the chosen one selected.
private fun typeChipContent(type: MutableState<ValueType>): LazyListScope.() -> Unit = {
    items(ValueType.values()) { t -> AnimeChip(t.label, type.value == t) { type.value = t } }
}

/**
 * Chips follow enum declaration order, and tapping one writes mode.value, which recomposes the
 * whole screen.
 */
private fun modeChipContent(mode: MutableState<SearchMode>): LazyListScope.() -> Unit = {
    items(SearchMode.values()) { m -> AnimeChip(m.label, mode.value == m) { mode.value = m } }
}

/**
 * The text is stored exactly as typed; trimming happens only when Next scan is pressed.
 */
private fun onV1Change(v1: MutableState<String>): (String) -> Unit = { v1.value = it }

private fun onV2Change(v2: MutableState<String>): (String) -> Unit = { v2.value = it }

private fun onKeyChange(key: MutableState<String>): (String) -> Unit = { key.value = it }

// Button actions: Search scans on, New resets first, Next scan refines the current results.
private fun searchAction(vm: AppViewModel, query: ScanQuery): () -> Unit = { vm.startSearch(query) }

/**
 * The query is the one the caller built during the current composition.
 */
private fun newScanAction(vm: AppViewModel, query: ScanQuery): () -> Unit = { vm.newSearch(query) }

/**
 * Both the mode and the values are read when the button is tapped, and the values are trimmed, so
 * " 100 " is sent as "100".
 */
private fun nextScanAction(
    vm: AppViewModel, mode: MutableState<SearchMode>, v1: MutableState<String>, v2: MutableState<String>,
): () -> Unit = { vm.refine(mode.value, v1.value.trim(), v2.value.trim()) }

/**
 * Clear empties only the two value fields. The key field and the view model's scan results stay as
 * they are.
 */
private fun clearAction(vm: AppViewModel, v1: MutableState<String>, v2: MutableState<String>): () -> Unit = {
    v1.value = ""; v2.value = ""
    vm.toast("Fields cleared")
}
