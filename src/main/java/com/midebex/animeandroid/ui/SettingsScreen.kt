/*
 * Renders a scrollable settings screen that reads every shown value from AppViewModel and sends
 * every change back through vm methods, so nothing is stored here. Five cards are stacked in one
 * column: root status, overlay bubble, scan engine options, the current session and an about
 * block. The two sliders hold local float state while dragging and call the vm only when the drag
 * ends, so the vm gets one rounded integer per gesture. Chips and buttons call vm setters or
 * actions directly on click, except the overlay buttons, which pass the current Context to
 * BubbleService.
 */
package com.midebex.animeandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BubbleChart
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midebex.animeandroid.AppViewModel
import com.midebex.animeandroid.RootState
import com.midebex.animeandroid.overlay.BubbleService
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Takes the shared view model as its only input, and every label, chip selection and status line
 * below is read from it during composition.
 */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    // Slider positions are re-seeded from the vm only when the stored value
    // changes, so dragging isn't reset on every recomposition.
    var maxHits by remember(vm.maxHits) { mutableStateOf(vm.maxHits.toFloat()) }
    // Works like maxHits above: if vm.bubbleOpacity changes from 80 to 65 the key changes and the
    // slider restarts at 65f, while during a drag the key stays put and the local value moves
    // freely.
    var bubbleOpa by remember(vm.bubbleOpacity) { mutableStateOf(vm.bubbleOpacity.toFloat()) }
    // Captured during composition because the click lambdas for the overlay buttons are not
    // composable and cannot read LocalContext themselves.
    val ctx = LocalContext.current

    // verticalScroll comes before padding, so the padding is part of the scrolled content and the
    // 24dp bottom gap scrolls into view after the last card.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        GradientTitle("SETTINGS", fontSize = 22.sp)
        Text("ENGINE · SCAN · SESSION", color = TextDim, fontSize = 9.sp, letterSpacing = 1.4.sp)

        // ROOT
        val rootCol = when (vm.rootState) { RootState.GRANTED -> Good; RootState.DENIED -> Danger; RootState.CHECKING -> AnimeGold; RootState.ROOTLESS -> AnimeCyan }
        // rootCol is used for both the card accent and the status dot, so the two always match.
        // The when over RootState is an exhaustive expression here and in the title below, so
        // adding a state forces both places to handle it.
        GlassCard(Modifier.fillMaxWidth(), accent = rootCol) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(rootCol, 10.dp)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(when (vm.rootState) { RootState.GRANTED -> "ROOT ACTIVE"; RootState.DENIED -> "ENGINE OFFLINE"; RootState.CHECKING -> "CHECKING ENGINE"; RootState.ROOTLESS -> "VIRTUAL SPACE" }, color = TextMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(vm.rootDetail, color = TextMuted, fontSize = 10.sp)
                }
                // The RECHECK chip and the Reconnect button both call vm.connect(). Clip comes
                // before background so the fill follows the rounded corners, and clickable comes
                // before padding so the whole padded area takes taps.
                Box(Modifier.clip(RoundedCornerShape(12.dp)).background(SurfaceHi).border(1.dp, BorderSoft, RoundedCornerShape(12.dp)).clickable { vm.connect() }.padding(horizontal = 10.dp, vertical = 7.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Refresh, null, tint = TextMain, modifier = Modifier.height(13.dp)); Spacer(Modifier.width(5.dp))
                        Text("RECHECK", color = TextMain, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                AnimeButton("Reconnect", Modifier.weight(1f)) { vm.connect() }
                GhostButton("Reload apps", Modifier.weight(1f)) { vm.loadProcesses() }
            }
        }

        // OVERLAY BUBBLE
        GlassCard(Modifier.fillMaxWidth(), accent = AnimeCyan) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.BubbleChart, null, tint = AnimeCyan, modifier = Modifier.height(16.dp)); Spacer(Modifier.width(7.dp))
                SectionLabel("Floating overlay")
            }
            Spacer(Modifier.height(8.dp))
            Text("GG-style bubble on top of your game. Tap it to jump back here, drag to move, long-press to remove.", color = TextMuted, fontSize = 11.sp, lineHeight = 16.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons go through BubbleService, which builds an explicit Intent for the same
                // service class. Stop therefore ends the running instance however many times Start was tapped.
                AnimeButton("Start overlay", Modifier.weight(1f)) { BubbleService.start(ctx) }
                GhostButton("Stop", Modifier.weight(1f)) { BubbleService.stop(ctx) }
            }
            Spacer(Modifier.height(6.dp))
            Text("Start this inside the Parallel Space clone, not the normal app.", color = TextDim, fontSize = 9.sp)
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.Top) {
                // The percentage shows vm.bubbleOpacity, not the local slider value, so it changes
                // only after a drag ends and the vm stores the new value.
                FieldLabel("Bubble opacity"); Spacer(Modifier.weight(1f)); Text("${vm.bubbleOpacity}%", color = AnimeCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Limited to 25 to 100. On release the float is rounded, so a stop at 62.6 is stored
            // as 63.
            Slider(bubbleOpa, { bubbleOpa = it },
                onValueChangeFinished = { vm.updateBubbleOpacity(bubbleOpa.roundToInt()) },
                valueRange = 25f..100f,
                colors = SliderDefaults.colors(thumbColor = AnimeCyan, activeTrackColor = AnimeCyan, inactiveTrackColor = SurfaceHi))
            Text("80% is the GG-style default - the game shows through the icon. The bubble turns fully solid while you drag it.", color = TextDim, fontSize = 9.sp, lineHeight = 13.sp)
        }

        // ENGINE SETTINGS
        GlassCard(Modifier.fillMaxWidth(), accent = AnimePink) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Tune, null, tint = AnimePink, modifier = Modifier.height(16.dp)); Spacer(Modifier.width(7.dp))
                SectionLabel("Scan engine")
            }
            Spacer(Modifier.height(12.dp))
            FieldLabel("Memory regions")
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // regionMode is encoded as 0 for Smart and 1 for Full map. Any other value leaves
                // both chips unselected, while the text below shows the full-map wording because
                // it only tests for 0.
                AnimeChip("Smart", vm.regionMode == 0, onClick = { vm.updateRegionMode(0) })
                AnimeChip("Full map", vm.regionMode == 1, onClick = { vm.updateRegionMode(1) })
            }
            Text(if (vm.regionMode == 0) "Anonymous + heap + app data. Skips system libraries for speed." else "Every readable map including libs. Slower, more hits.", color = TextDim, fontSize = 10.sp, modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.Top) {
                // Unlike the opacity header, this reads the local maxHits, so it updates live
                // while dragging. Locale.US with %,d always groups with commas whatever the device
                // locale, so 1234567.4 shows as "1,234,567".
                FieldLabel("Max results"); Spacer(Modifier.weight(1f)); Text(String.format(Locale.US, "%,d", maxHits.roundToInt()), color = AnimePink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Limited to 200,000 through 5,000,000 and stored in the vm only on release, as a
            // rounded integer.
            Slider(maxHits, { maxHits = it },
                onValueChangeFinished = { vm.updateMaxHits(maxHits.roundToInt()) },
                valueRange = 200_000f..5_000_000f,
                colors = SliderDefaults.colors(thumbColor = AnimePink, activeTrackColor = AnimePink, inactiveTrackColor = SurfaceHi))
            Spacer(Modifier.height(8.dp))
            FieldLabel("Freeze interval")
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only these four intervals can be picked here. If vm.freezeInterval holds any
                // other value no chip appears selected, and tapping one replaces it.
                listOf(50, 100, 250, 500).forEach { v ->
                    AnimeChip("$v ms", vm.freezeInterval == v, onClick = { vm.updateFreezeInterval(v) })
                }
            }
        }

        // Session
        GlassCard(Modifier.fillMaxWidth(), accent = AnimeViolet) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.LockOpen, null, tint = AnimeViolet, modifier = Modifier.height(16.dp)); Spacer(Modifier.width(7.dp))
                SectionLabel("Session")
            }
            Spacer(Modifier.height(8.dp))
            // target is nullable. When it is set the line shows its label and pid, for example
            // "Attached · Foo (PID 1234)", and when it is null it falls back to the plain message.
            Text(vm.target?.let { "Attached · ${it.label} (PID ${it.pid})" } ?: "No target attached", color = TextMuted, fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Detach and Release freezes call two separate vm actions, detach() and
                // unfreezeAll().
                GhostButton("Detach", Modifier.weight(1f), icon = Icons.Rounded.RestartAlt) { vm.detach() }
                GhostButton("Release freezes", Modifier.weight(1f)) { vm.unfreezeAll() }
            }
        }

        // About
        GlassCard(Modifier.fillMaxWidth(), accent = AnimeGold) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.HelpOutline, null, tint = AnimeGold, modifier = Modifier.height(16.dp)); Spacer(Modifier.width(7.dp))
                SectionLabel("About")
            }
            Spacer(Modifier.height(8.dp))
            // Static text that reads nothing from the vm.
            Text("Anime Android: Root Scanner Enhanced ship-it build. Root-first memory engine with real read/write scan, freeze, value lock, pointer chains, patterns, disassembly, and Frida injection.", color = TextMuted, fontSize = 11.sp, lineHeight = 16.sp)
            Spacer(Modifier.height(4.dp))
            Text("Example Studio  •  dev@studio.example", color = AnimePink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
