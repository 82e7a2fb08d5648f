package com.midebex.animeandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import com.midebex.animeandroid.AppViewModel
import com.midebex.animeandroid.ProcScope
import com.midebex.animeandroid.RootState
import com.midebex.animeandroid.core.ProcInfo

/** The Apps tab: pick a running process (or a raw PID) to attach to; [onPicked] returns to Scan. */
@Composable
fun ProcessScreen(vm: AppViewModel, onPicked: () -> Unit) {
    var pid by remember { mutableStateOf("") }
    val pidValue = pid.toIntOrNull() ?: 0
    val list = vm.filteredProcesses()
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    GradientTitle("PROCESSES", fontSize = 22.sp)
                    Text("${list.size} of ${vm.processes.size} shown", color = TextDim, fontSize = 9.sp, letterSpacing = 0.8.sp)
                }
                IconButton(onClick = { vm.loadProcesses() }) { RefreshGlyph() }
            }
            AnimeField(vm.processQuery, { vm.processQuery = it }, "Search label, name or package", Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                AnimeChip("System", vm.includeSystem) { vm.updateIncludeSystem(!vm.includeSystem) }
                // The host split only exists in rootless mode with a virtual-space host listed.
                if (vm.rootState == RootState.ROOTLESS && vm.hostPackage != null) {
                    AnimeChip("HOST ${vm.hostCount}", vm.procScope == ProcScope.HOST) { vm.selectScope(ProcScope.HOST) }
                    AnimeChip("CLONES ${vm.cloneCount}", vm.procScope == ProcScope.CLONES) { vm.selectScope(ProcScope.CLONES) }
                    AnimeChip("ALL ${vm.processes.size}", vm.procScope == ProcScope.ALL) { vm.selectScope(ProcScope.ALL) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                AnimeField(pid, { pid = it.filter(Char::isDigit) }, "PID", Modifier.weight(1f))
                GhostButton("Attach", Modifier.width(96.dp), enabled = pidValue > 0) {
                    vm.selectPid(pidValue) { ok -> if (ok) onPicked() }
                }
            }
            Text(vm.statusText, color = TextDim, fontSize = 10.sp, maxLines = 2)
            if (vm.loadingProcesses) {
                LinearProgressIndicator(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)), AnimePink, SurfaceHi)
            }
        }
        if (list.isEmpty() && !vm.loadingProcesses) {
            EmptyState("No processes", "Nothing to show yet · connect the engine or refresh.", Icons.Rounded.Apps)
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(list, key = { it.pid }) { p ->
                    ProcessRow(p) { vm.selectTarget(p); onPicked() }
                }
            }
        }
    }
}

@Composable
private fun ProcessRow(p: ProcInfo, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceDark.copy(alpha = 0.85f))
            .border(1.dp, BorderSoft.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(p.icon, size = 36.dp, contentDescription = p.label)
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(p.label, color = TextMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text("PID ${p.pid} · ${p.packageName ?: p.name}", color = TextMuted, fontSize = 9.sp, fontFamily = Mono, maxLines = 1)
        }
        if (p.system) Text("SYSTEM", color = AnimeGold, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}
