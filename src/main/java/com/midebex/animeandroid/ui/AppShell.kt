/*
 * Builds the app's top-level screen, where a tab index kept in saveable state drives both the page
 * shown inside a Scaffold and the bottom bar that changes it. The system back button returns to
 * the first tab. The tab list below fixes the order of indices, and AnimeBottomBar draws one
 * equally wide, clickable cell per entry, highlighting the one whose index matches the selection.
 */
package com.midebex.animeandroid.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midebex.animeandroid.AppViewModel

/**
 * Order here sets each tab's index: Scan is 0, the tab that back navigation returns to, and Config
 * is 3.
 */
private val bottomTabs = listOf(
    BottomTab("Scan", Icons.Rounded.Memory),
    BottomTab("Apps", Icons.Rounded.Apps),
    BottomTab("Saved", Icons.Rounded.Bookmark),
    BottomTab("Config", Icons.Rounded.Settings),
)

@Composable
fun AppShell(vm: AppViewModel) {
    // rememberSaveable keeps the tab state across recomposition and configuration changes such as
    // rotation, so the selected tab is not lost.
    val tabState = rememberSaveable(init = TabStateFactory)
    // Enabled only away from the first tab, so back from Scan falls through to the system, while
    // back from Apps, Saved or Config first switches to Scan.
    BackHandler(enabled = getTab(tabState) != 0) { setTab(tabState, 0) }

    AnimeBackground {
        // The transparent container lets AnimeBackground show through, and zero content insets
        // keep the Scaffold from adding system bar padding, since the bottom bar applies
        // navigationBarsPadding itself.
        Scaffold(
            bottomBar = { AppShellBottomBar(tabState) },
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            AppShellPage(padding = padding, vm = vm, tabState = tabState)
        }
    }
}

@Composable
internal fun AnimeBottomBar(selected: Int, onSelect: (Int) -> Unit) {
    // The first colour is an Int with no alpha byte, so it is fully transparent, and the bar fades
    // from clear at the top to nearly opaque (alpha 0xF2) at the bottom.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0x120A1E), Color(0xF2120A1E)),
                ),
            )
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is by list position, so a selected value outside 0..3 highlights no cell.
        bottomTabs.forEachIndexed { index, tab ->
            val isSelected = selected == index
            // weight(1f) on every cell splits the row width evenly among the four tabs, and
            // clipping before clickable keeps the press ripple inside the rounded shape.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isSelected) SurfaceHi.copy(alpha = 0.85f) else Color.Transparent)
                    .border(
                        1.dp,
                        if (isSelected) AnimePink.copy(alpha = 0.35f) else Color.Transparent,
                        RoundedCornerShape(16.dp),
                    )
                    .clickable { onSelect(index) }
                    .padding(vertical = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = tab.icon,
                    contentDescription = tab.label,
                    modifier = Modifier.size(20.dp),
                    tint = if (isSelected) AnimePink else TextDim,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = tab.label.uppercase(),
                    color = if (isSelected) TextMain else TextDim,
                    fontSize = 8.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    letterSpacing = 0.8.sp,
                )
                Spacer(Modifier.height(3.dp))
                // The dot is drawn for every tab but is transparent when unselected, so all cells
                // keep the same height and the row does not shift when the selection changes.
                Box(
                    Modifier
                        .size(3.dp)
                        .clip(CircleShape)
                        .background(if (isSelected) AnimePink else Color.Transparent),
                )
            }
        }
    }
}
