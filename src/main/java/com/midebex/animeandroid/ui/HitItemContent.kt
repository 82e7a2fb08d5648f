package com.midebex.animeandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.midebex.animeandroid.AppViewModel
import com.midebex.animeandroid.core.Hit

/**
 * Item content for the scan hit list: renders one hit row with its frozen state,
 * an edit action that marks the hit as being edited, and a freeze toggle.
 */
internal class HitItemContent(
    private val items: List<Hit>,
    private val vm: AppViewModel,
    private val editing: MutableState<Hit?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val h = items[index]
        // A hit with no entry in frozen counts as not frozen.
        val frozen = vm.frozen[h.addr] == true
        // Keyed on h, so a different hit at this index gets a new lambda that sets editing to that
        // hit, not the old one.
        val edit = remember(h) { { editing.value = h } }
        HitRow(h, frozen, edit, { vm.toggleFreeze(h.addr, h.type, h.value) })
    }
}
