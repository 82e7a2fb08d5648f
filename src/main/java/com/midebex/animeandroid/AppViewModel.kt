package com.midebex.animeandroid

import android.app.Application
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.midebex.animeandroid.core.EngineHub
import com.midebex.animeandroid.core.EngineMode
import com.midebex.animeandroid.core.Hit
import com.midebex.animeandroid.core.Prefs
import com.midebex.animeandroid.core.ProcInfo
import com.midebex.animeandroid.core.ProcessRepo
import com.midebex.animeandroid.core.SavedEntry
import com.midebex.animeandroid.core.ScanQuery
import com.midebex.animeandroid.core.SearchMode
import com.midebex.animeandroid.core.ValueType
import com.midebex.animeandroid.overlay.BubbleService
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * @brief Main UI state and workflow orchestration for the app.
 * @param app Application context used for repositories and preferences.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val engine  = EngineHub.engine(app)   // shared through EngineHub
    private val repo    = EngineHub.repo(app)
    private val prefs   = Prefs(app)

    companion object {
        const val PAGE = 200
    }

    var rootState by mutableStateOf(RootState.CHECKING); private set
    var rootDetail by mutableStateOf("");  private set

    var processes by mutableStateOf<List<ProcInfo>>(emptyList()); private set
    var loadingProcesses by mutableStateOf(false); private set
    var includeSystem by mutableStateOf(false); private set         // show system processes too
    var processQuery by mutableStateOf("")
    // Segmented HOST/CLONES/ALL filter over the picker. HOST and CLONES split the list by whether a
    // process belongs to the virtual-space host; ALL shows everything.
    var procScope by mutableStateOf(ProcScope.ALL); private set

    var target by mutableStateOf<ProcInfo?>(null); private set
    /** Number of matches reported by the last scan or refine. */
    var hitCount by mutableStateOf(0); private set
    // Current result page, loaded from the engine page by page.
    var hits by mutableStateOf<List<Hit>>(emptyList()); private set
    var scanning by mutableStateOf(false); private set
    var statusText by mutableStateOf("Ready"); private set
    // The query the currently-displayed results were scanned with.
    var lastQuery by mutableStateOf<ScanQuery?>(null); private set

    val saved  = mutableStateListOf<SavedEntry>()
    // Map shared via EngineHub.
    val frozen: SnapshotStateMap<Long, Boolean> = EngineHub.frozen

    var regionMode by mutableStateOf(prefs.regionMode);  private set
    var maxHits    by mutableStateOf(prefs.maxHits);     private set
    // Freeze re-apply interval, persisted in Prefs.
    var freezeInterval by mutableStateOf(prefs.freezeInterval); private set
    // Overlay ball alpha, 25..100 (%).
    var bubbleOpacity  by mutableStateOf(prefs.bubbleOpacity);  private set

    val engineUid: Int get() = engine.uid

    // The virtual-space host package among the listed processes. Derived rather than stored, so it
    // tracks whatever [processes] holds; null when nothing virtual is running.
    val hostPackage: String? get() = processes.firstOrNull { it.packageName in ProcessRepo.VIRTUAL_HOSTS }?.packageName
    /**
     * With no host present this is 0, and HOST/CLONES filtering is skipped in filteredProcesses.
     */
    val hostCount: Int get() = hostPackage?.let { hp -> processes.count { it.packageName == hp } } ?: 0
    // Processes outside the host package.
    val cloneCount: Int get() = processes.count { it.packageName != hostPackage }

    init {
        saved.addAll(prefs.loadSaved())
        connect()
    }

    /** Connects the engine: root first, then virtual space. */
    fun connect() {
        rootState = RootState.CHECKING; rootDetail = "Looking for root, then virtual space…"
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { engine.connect() }
            if (!ok) {
                rootState = RootState.DENIED
                rootDetail = engine.lastError.ifBlank { "No root and no virtual space" }
                return@launch
            }
            // The engine's max-results and region settings go out after every connect.
            withContext(Dispatchers.IO) { updateEngineSettings() }
            // rootState must be GRANTED or ROOTLESS before loadProcesses runs, because
            // loadProcesses returns early in any other state.
            if (engine.mode == EngineMode.ROOT) {
                rootState = RootState.GRANTED
                rootDetail = "helper online · uid ${engine.uid}"
            } else {
                rootState = RootState.ROOTLESS
                rootDetail = "virtual space · uid ${engine.uid} · same-uid targets only"
            }
            // EngineHub's one engine keeps its target between screens, so a target it still holds
            // is shown again without a new attach.
            if (engine.attached) {
                engine.target?.let { proc ->
                    target = proc
                    statusText = "Attached · PID ${proc.pid}"
                }
            }
            loadProcesses()
        }
    }

    fun loadProcesses() {
        // Processes can only be listed once root or the virtual space is available.
        if (rootState != RootState.GRANTED && rootState != RootState.ROOTLESS) return
        loadingProcesses = true
        viewModelScope.launch {
            processes = withContext(Dispatchers.IO) { runCatching { repo.load(includeSystem) }.getOrDefault(emptyList()) }
            loadingProcesses = false
            if (processes.isEmpty()) statusText = if (rootState == RootState.ROOTLESS)
                "Nothing reachable · ${engine.debugInfo}" else "No processes found"
        }
    }

    fun updateIncludeSystem(value: Boolean) {
        includeSystem = value
        loadProcesses()
    }

    /**
     * Choose which slice of the picker is shown — HOST, CLONES, or ALL. Purely a client-side view over
     * the already-listed [processes]; switching segments re-filters with no engine round-trip.
     */
    fun selectScope(scope: ProcScope) {
        procScope = scope
    }

    /** Case-insensitive label/name/package prefilter for the picker. */
    fun filteredProcesses(): List<ProcInfo> {
        var list = processes
        // HOST/CLONES only apply in rootless mode, where there's a real host to split on.
        val host = hostPackage
        // Outside rootless mode, or with no host listed, procScope is ignored and every process
        // passes through.
        if (rootState == RootState.ROOTLESS && host != null) {
            list = when (procScope) {
                ProcScope.ALL -> list
                ProcScope.HOST -> list.filter { it.packageName == host }
                ProcScope.CLONES -> list.filter { it.packageName != host }
            }
        }
        // The match is a case-insensitive substring test on label, name or package. A blank query
        // returns the scoped list unchanged.
        val q = processQuery.trim().lowercase()
        if (q.isEmpty()) return list
        return list.filter {
            it.label.lowercase().contains(q) || it.name.lowercase().contains(q) ||
                it.packageName?.lowercase()?.contains(q) == true
        }
    }

    /**
     * Pull the engine's current target into the UI WITHOUT resetting it. We only touch state when the
     * attachment actually changed — re-selecting or clearing the target would wipe [hits] underneath
     * a search the user never lost.
     */
    fun syncWithEngine() {
        if (rootState != RootState.GRANTED && rootState != RootState.ROOTLESS) return
        val live = engine.target
        if (engine.attached && live != null) {
            // Comparing by PID alone means a different process that reuses the same PID is treated
            // as unchanged and keeps the old results.
            if (target?.pid == live.pid) return   // still the same — leave hits/lastQuery untouched
            target = live
            // A new target makes the previous results meaningless, so they are dropped and
            // lastQuery is cleared, which also blocks refine until a fresh scan.
            hits = emptyList(); hitCount = 0; lastQuery = null
            prefs.lastTargetPid = live.pid; prefs.lastTargetPackage = live.packageName
            statusText = "Attached · ${live.label} · PID ${live.pid}"
        } else if (target != null) {
            // Released by the overlay.
            target = null; hits = emptyList(); hitCount = 0; lastQuery = null
            statusText = "Target released by the overlay"
        }
    }

    fun selectTarget(proc: ProcInfo) {
        viewModelScope.launch {
            statusText = "Attaching to ${proc.label}…"
            val ok = withContext(Dispatchers.IO) { engine.attach(proc) }
            if (!ok) { statusText = "Attach failed: ${engine.lastReply}"; return@launch }
            target = proc
            hits = emptyList(); hitCount = 0; lastQuery = null
            prefs.lastTargetPid = proc.pid; prefs.lastTargetPackage = proc.packageName
            // Re-apply frozen values on the new target.
            val reapplied = withContext(Dispatchers.IO) { reapplyFreezes(proc) }
            statusText = "Attached · PID ${proc.pid}" + if (reapplied > 0) " · $reapplied freeze re-applied" else ""
        }
    }

    /** Attach by raw PID, for targets the picker doesn't list. */
    fun selectPid(pid: Int, onResult: (Boolean) -> Unit = {}) {
        // A non-positive PID returns here without calling onResult, so callers get no callback for
        // it.
        if (pid <= 0) return
        // A synthetic ProcInfo: the label only names the PID, and the package is unknown.
        val proc = ProcInfo(pid, engine.uid, "pid:$pid", null, "PID $pid", null, false)
        viewModelScope.launch {
            statusText = "Attaching to PID $pid…"
            val ok = withContext(Dispatchers.IO) { engine.attach(proc) }
            if (ok) {
                target = proc
                hits = emptyList(); hitCount = 0; lastQuery = null
                prefs.lastTargetPid = pid; prefs.lastTargetPackage = null
                statusText = "Attached · PID $pid"
            } else {
                statusText = "Attach failed · ${engine.lastReply}"
            }
            onResult(ok)
        }
    }

    fun startSearch(q: ScanQuery) {
        // scanning is set synchronously before the coroutine starts, so a second tap during a scan
        // is ignored.
        if (scanning) return
        if (target == null) { statusText = "Pick a process first"; return }
        scanning = true; statusText = "Scanning memory…"
        viewModelScope.launch {
            // Unlike newSearch, the engine's previous results are not reset first.
            val n = withContext(Dispatchers.IO) { engine.search(q) }
            applyScanResult(n, q)
            scanning = false
        }
    }

    /** Start a brand-new search: reset the engine's previous results first, then scan. */
    fun newSearch(q: ScanQuery) {
        if (scanning) return
        if (target == null) { statusText = "Pick a process first"; return }
        scanning = true; statusText = "Resetting and scanning…"
        viewModelScope.launch {
            // The reset must finish before the scan starts, or the scan would build on the
            // previous result set.
            withContext(Dispatchers.IO) { engine.resetSearch() }
            val n = withContext(Dispatchers.IO) { engine.search(q) }
            applyScanResult(n, q)
            scanning = false
        }
    }

    // Shared tail of every scan path: a negative count means the search failed.
    private suspend fun applyScanResult(n: Int, q: ScanQuery) {
        // On failure hitCount, hits and lastQuery keep their previous values, so the screen still
        // shows the last good results.
        if (n < 0) { statusText = "Search failed · ${engine.lastReply}"; return }
        hitCount = n
        lastQuery = q                      // what these results correspond to
        // hitCount is set before the first page arrives, so loadMore can compare the page size
        // against the full count.
        hits = withContext(Dispatchers.IO) { engine.page(0, PAGE) }
        statusText = if (n == 0) "0 matches · refine or change type"
                     else String.format(Locale.US, "%,d matches", n)
    }

    fun refine(mode: SearchMode, v1: String, v2: String) {
        if (scanning) return
        // lastQuery is only non-null after a successful scan, so refine needs one first.
        if (target == null || lastQuery == null) { statusText = "Run a search first"; return }
        scanning = true; statusText = "Refining…"
        viewModelScope.launch {
            val n = withContext(Dispatchers.IO) { engine.refine(mode, v1, v2) }
            // scanning is cleared on this path too, or later scans and refines would stay blocked.
            if (n < 0) { statusText = "Refine failed · ${engine.lastReply}"; scanning = false; return@launch }
            hitCount = n
            hits = withContext(Dispatchers.IO) { engine.page(0, PAGE) }
            statusText = String.format(Locale.US, "%,d left after refine", n)
            scanning = false
        }
    }

    fun resetSearch() {
        viewModelScope.launch {
            scanning = true
            withContext(Dispatchers.IO) { engine.resetSearch() }
            hits = emptyList(); hitCount = 0; lastQuery = null
            statusText = "Search reset"
            scanning = false
        }
    }

    fun loadMore() {
        // Paging stops once the loaded rows reach the reported count. With hitCount 450 and pages
        // of 200, this allows two more fetches after the first page.
        if (hits.size >= hitCount) return
        val offset = hits.size
        viewModelScope.launch {
            val more = withContext(Dispatchers.IO) { engine.page(offset, PAGE) }
            // Each fetched page is appended to the rows already shown rather than replacing them,
            // unless another call has already appended the page at this offset.
            if (hits.size == offset) hits = hits + more
        }
    }

    /** Re-read values from memory for the current page (manual refresh). */
    fun refreshPage() {
        if (hits.isEmpty()) return
        viewModelScope.launch {
            hits = withContext(Dispatchers.IO) { loadedPage() }
        }
    }

    /** Re-read the currently loaded hits, at least one full page. */
    private fun loadedPage(): List<Hit> = engine.page(0, maxOf(hits.size, PAGE))

    fun writeValue(hit: Hit, value: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { engine.write(hit.addr, hit.type, value) }
            if (!ok) { statusText = "Write failed · ${engine.lastReply}"; onResult(ok); return@launch }
            statusText = "Wrote $value to 0x${hit.addr.toString(16)}"
            // Re-read the page so the row shows the freshly-stored value — kept as is if nothing came back.
            val fresh = withContext(Dispatchers.IO) { loadedPage() }
            // An empty refresh would blank the list, so the old rows stay and only the status line
            // confirms the write.
            if (fresh.isNotEmpty()) hits = fresh
            onResult(ok)
        }
    }

    /** Write by absolute address (bubble / saved entry — no hit handle). */
    fun writeAddress(addr: Long, type: ValueType, value: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { engine.write(addr, type, value) }
            if (ok) statusText = "Wrote $value to 0x${addr.toString(16)}"
            else statusText = "Write failed · ${engine.lastReply}"
            onResult(ok)
        }
    }

    fun toggleFreeze(addr: Long, type: ValueType, value: String) {
        viewModelScope.launch {
            // The shared frozen map decides the direction, keyed by address. A missing key counts
            // as not frozen.
            if (frozen[addr] == true) {
                withContext(Dispatchers.IO) { EngineHub.unfreeze(getApplication<Application>(), addr) }
                statusText = "Freeze removed"
            } else {
                val ok = withContext(Dispatchers.IO) { freeze(addr, type, value) }
                statusText = if (ok) "Frozen at $value" else "Freeze failed · ${engine.lastReply}"
            }
        }
    }

    /**
     * Idempotent freeze control keyed by address — sets the requested state, unlike the flip-only
     * [toggleFreeze].
     */
    fun setFreeze(addr: Long, type: ValueType, value: String, on: Boolean, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            if (!on) {
                // Unfreeze has no result from the engine, so this branch always reports success.
                withContext(Dispatchers.IO) { EngineHub.unfreeze(getApplication<Application>(), addr) }
                statusText = "Freeze removed"
                onResult(true)
            } else {
                val ok = withContext(Dispatchers.IO) { freeze(addr, type, value) }
                if (ok) statusText = "Frozen at $value" else statusText = "Freeze failed · ${engine.lastReply}"
                onResult(ok)
            }
        }
    }

    fun unfreezeAll() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                EngineHub.unfreezeAll(getApplication<Application>())
            }
            statusText = "All freezes released"
        }
    }

    fun saveAddress(entry: SavedEntry) {
        // Replace an existing entry with the same key so re-saving updates it instead of stacking
        // duplicates; the new entry goes to the top.
        saved.removeAll { it.key == entry.key }
        // The whole list is written back to Prefs after every change, with the newest entry first.
        saved.add(0, entry)
        prefs.saveSaved(saved.toList())
    }

    fun deleteSaved(entry: SavedEntry) {
        saved.removeAll { it.key == entry.key }
        prefs.saveSaved(saved.toList())
    }

    /** Toggle a saved entry's frozen flag, recording the value it should be re-applied at. */
    fun markSavedFrozen(entry: SavedEntry, value: String) {
        val i = saved.indexOfFirst { it.key == entry.key }
        if (i >= 0) {
            val wasFrozen = saved[i].frozen
            // Unfreezing keeps the stored freezeValue and ignores the value passed in. Only a
            // switch to frozen records the new value.
            saved[i] = saved[i].copy(frozen = !wasFrozen, freezeValue = if (wasFrozen) saved[i].freezeValue else value)
            prefs.saveSaved(saved.toList())
        }
    }

    /**
     * Set a saved entry's frozen flag to an explicit state (idempotent — unlike [markSavedFrozen]'s
     * flip). A blank [value] keeps whatever re-apply value the entry already had rather than
     * overwriting it with nothing.
     */
    fun setSavedFrozen(entry: SavedEntry, frozenState: Boolean, value: String) {
        val i = saved.indexOfFirst { it.key == entry.key }
        if (i >= 0) {
            // A blank value keeps the stored one. For example, setSavedFrozen(e, false, "") leaves
            // freezeValue as it was.
            saved[i] = saved[i].copy(frozen = frozenState, freezeValue = value.ifBlank { saved[i].freezeValue })
            prefs.saveSaved(saved.toList())
        }
    }

    fun updateNote(entry: SavedEntry, note: String) {
        val i = saved.indexOfFirst { it.key == entry.key }
        if (i >= 0) { saved[i] = saved[i].copy(note = note); prefs.saveSaved(saved.toList()) }
    }

    fun updateRegionMode(mode: Int) {
        regionMode = mode; prefs.regionMode = mode
        // The UI state and Prefs update at once. The engine gets the new value later on the IO
        // dispatcher.
        viewModelScope.launch { withContext(Dispatchers.IO) { engine.updateRegionMode(mode) } }
    }
    fun updateMaxHits(value: Int) {
        maxHits = value; prefs.maxHits = value
        viewModelScope.launch { withContext(Dispatchers.IO) { engine.updateMaxHits(value) } }
    }
    /**
     * The interval is stored here and used by each later freeze; running freezes keep theirs.
     */
    fun updateFreezeInterval(value: Int) { freezeInterval = value; prefs.freezeInterval = value }

    /** Persist the overlay ball alpha (clamped to 25..100) and apply it to the bubble's style. */
    fun updateBubbleOpacity(percent: Int) {
        // Out-of-range input is clamped, so 10 becomes 25 and 150 becomes 100.
        val p = percent.coerceIn(25, 100)
        bubbleOpacity = p
        prefs.bubbleOpacity = p
        BubbleService.applyStyle(getApplication())
    }

    /** Freeze through EngineHub, so the shared frozen map follows the engine, at the set interval. */
    private fun freeze(addr: Long, type: ValueType, value: String): Boolean =
        EngineHub.freeze(getApplication<Application>(), addr, type, value, prefs.freezeInterval)

    /** Re-freeze the saved entries of [proc]'s package that are marked frozen; returns how many took. */
    private fun reapplyFreezes(proc: ProcInfo): Int =
        saved.filter { it.frozen && it.packageName == (proc.packageName ?: proc.name) }
            .count { freeze(it.addr, it.type, it.freezeValue) }

    /** A failure in updateMaxHits skips updateRegionMode and is returned, not thrown. */
    private fun updateEngineSettings(): Result<Unit> =
        runCatching {
            engine.updateMaxHits(maxHits)
            engine.updateRegionMode(regionMode)
        }

    /** Release every freeze, detach the engine, and clear the target and its results. */
    fun detach() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                EngineHub.unfreezeAll(getApplication<Application>())
                engine.detach()
            }
            target = null; hits = emptyList(); hitCount = 0; lastQuery = null
            statusText = "Detached"
        }
    }

    fun toast(text: String) {
        Toast.makeText(getApplication(), text, Toast.LENGTH_SHORT).show()
    }
}
