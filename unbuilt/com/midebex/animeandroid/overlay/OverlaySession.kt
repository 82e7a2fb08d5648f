/*
 * Keeps the Compose snapshot state of an overlay panel and drives a shared engine and process repo
 * from EngineHub. start connects off the main thread, lists processes and tries one auto-attach.
 * Scan, refine and clear calls then turn the form fields into ScanQuery values and fill a hit
 * count plus a hit list fetched in pages of PAGE. Writes, freezes and pause go through the same
 * engine, and every outcome is reported in status. Freeze maps are EngineHub's shared instances,
 * and destroy cancels the coroutine scope, so it must be the last call.
 */
package com.midebex.animeandroid.overlay

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.midebex.animeandroid.core.EngineHub
import com.midebex.animeandroid.core.EngineMode
import com.midebex.animeandroid.core.Hit
import com.midebex.animeandroid.core.Prefs
import com.midebex.animeandroid.core.ProcInfo
import com.midebex.animeandroid.core.ProcessRepo
import com.midebex.animeandroid.core.ScanQuery
import com.midebex.animeandroid.core.SearchMode
import com.midebex.animeandroid.core.ValueType
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All engine work + state behind the overlay panel: connect, process
 * list, attach, scan (incl. fuzzy), refine, write, freeze, and the pause
 * toggle. Freeze state lives in EngineHub and panel freezes are
 * owner-tagged "panel": panel teardown only releases its own freezes.
 */
class OverlaySession(context: Context) {

    private val app = context.applicationContext
    private val engine = EngineHub.engine(app)
    private val repo = EngineHub.repo(app)
    private val prefs = Prefs(app)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs each
     * launch body at once when already on the main thread, so state set before the first
     * withContext is visible immediately, and state is written back on the main thread after each
     * IO hop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var engineReady by mutableStateOf(false)
        private set
    var engineDetail by mutableStateOf("Starting engine…")
        private set
    var engineMode by mutableStateOf(EngineMode.NONE)
        private set

    var processes by mutableStateOf<List<ProcInfo>>(emptyList())
        private set
    var loadingProcesses by mutableStateOf(false)
        private set
    var processQuery by mutableStateOf("")
    var pickerOpen by mutableStateOf(false)
        private set

    var target by mutableStateOf<ProcInfo?>(null)
        private set
    /**
     * autoTried lets autoAttach run once, and refreshProcesses re-arms it when the attached PID
     * disappears. started makes start idempotent.
     */
    private var autoTried = false
    private var started = false

    var type by mutableStateOf(ValueType.of(prefs.lastTypeId))
        private set
    var mode by mutableStateOf(SearchMode.of(prefs.lastModeId))
        private set
    var value by mutableStateOf("")
    var value2 by mutableStateOf("")
    /**
     * A blank key is turned back into "0" whenever a query is built.
     */
    var xorKey by mutableStateOf("0")
    var padOpen by mutableStateOf(false)
        private set
    var padTarget by mutableStateOf<PadTarget?>(null)
        private set
    /** Scratch text for the inline hit editor. */
    var editText by mutableStateOf("")

    var hitCount by mutableStateOf(0)
        private set
    var hits by mutableStateOf<List<Hit>>(emptyList())
        private set
    var scanning by mutableStateOf(false)
        private set

    var status by mutableStateOf("Opening overlay…")
        private set
    var lastQuery by mutableStateOf<ScanQuery?>(null)
        private set
    var editing by mutableStateOf<Hit?>(null)
        private set
    /** Whether the panel has paused the target. */
    var paused by mutableStateOf(false)
        private set
    /** Replace-all-hits confirmation dialog. */
    var writeAllOpen by mutableStateOf(false)
        private set

    /**
     * These are EngineHub's own maps keyed by address, so freezes made outside this panel also
     * show up here. freezeOwners tags each freeze, and "panel" marks this panel's freezes.
     * freezeLive is local to this session and holds the last values read by refreshFreezeLive.
     */
    val frozen: SnapshotStateMap<Long, Boolean> = EngineHub.frozen
    val freezeValues: SnapshotStateMap<Long, String> = EngineHub.freezeValues
    val freezeTypes: SnapshotStateMap<Long, ValueType> = EngineHub.freezeTypes
    val freezeOwners: SnapshotStateMap<Long, String> = EngineHub.freezeOwners
    val freezeLive = mutableStateMapOf<Long, String>()
    var freezeOpen by mutableStateOf(false)
        private set
    /** Address currently being edited in the active-freeze manager. */
    var freezeEditAddr by mutableStateOf<Long?>(null)
        private set
    var freezeEditText by mutableStateOf("")
        private set

    /**
     * Mirrors the checks in scan and queryOrNull. Fuzzy modes need no value, and RANGE needs both
     * value and value2.
     */
    val canScan: Boolean
        get() = engineReady && !scanning && target != null &&
            (mode.isFuzzy || value.isNotBlank()) &&
            (mode != SearchMode.RANGE || value2.isNotBlank())

    fun start() {
        if (started) return
        started = true
        connectEngine()
    }

    /**
     * Before start it behaves like start. Afterwards it marks the engine not ready and reconnects.
     */
    fun retry() {
        if (!started) {
            start()
            return
        }
        engineReady = false
        engineDetail = "Retrying engine…"
        connectEngine()
    }

    /**
     * engine.connect runs on IO, and mode and readiness are published on main afterwards. On
     * failure the detail text comes from engine.lastError, or a fixed text if that is blank.
     */
    private fun connectEngine() {
        scope.launch {
            val ok = withContext(Dispatchers.IO) { engine.connect() }
            engineMode = engine.mode
            engineReady = ok
            if (!ok) {
                engineDetail = engine.lastError.ifBlank { "Engine offline" }
                status = "Engine offline · open AnimeAndroid once to warm it up"
                return@launch
            }
            engineDetail = if (engine.mode == EngineMode.ROOT) {
                "ROOT · uid ${engine.uid}"
            } else {
                "ROOTLESS · uid ${engine.uid}"
            }
            // This forces a repo reload, so the non-forced list call inside refreshProcesses
            // returns the fresh list.
            withContext(Dispatchers.IO) { repo.list(forceRefresh = true) }
            refreshProcesses()
        }
    }

    /**
     * Closes the write-all dialog, the picker and the pad. The paused flag is kept only while the
     * engine is still on the same PID.
     */
    fun onPanelOpened() {
        writeAllOpen = false
        pickerOpen = false
        closePad()
        val t = target
        // Drop a stale PAUSED state when the engine is no longer on this target.
        if (paused) {
            if (t == null || engine.target?.pid != t.pid) {
                paused = false
            }
        }
        if (t != null) {
            status = when {
                paused -> "PAUSED · ${t.label} · PID ${t.pid}"
                // For example, hitCount 12345 gives "12,345 matches · <label> still attached";
                // Locale.US fixes the comma grouping.
                hitCount > 0 -> "%,d matches · %s still attached".format(
                    Locale.US, hitCount, t.label,
                )
                else -> "Attached · ${t.label} · PID ${t.pid}"
            }
        }
        // Process may have been killed while hidden → catch it on repoll.
        refreshProcesses()
    }

    fun refreshProcesses() {
        // A call made while a load is in flight is dropped, not queued.
        if (loadingProcesses) return
        loadingProcesses = true
        scope.launch {
            val list = withContext(Dispatchers.IO) { repo.list(forceRefresh = false) }
            processes = list
            loadingProcesses = false
            // When the attached PID is no longer listed, all search, edit and pause state for it
            // is wiped. autoTried is reset so the branch below auto-attaches again in this same
            // pass.
            target?.let { attached ->
                if (list.none { it.pid == attached.pid }) {
                    target = null
                    hits = emptyList()
                    hitCount = 0
                    lastQuery = null
                    editing = null
                    paused = false
                    autoTried = false
                    status = "PID ${attached.pid} is gone · pick a process"
                }
            }
            if (target == null && !autoTried) {
                autoTried = true
                autoAttach(list)
            } else if (target == null && list.isNotEmpty()) {
                status = "Tap the process row to choose"
            }
        }
    }

    fun togglePicker() {
        pickerOpen = !pickerOpen
        if (pickerOpen) {
            processQuery = ""
            refreshProcesses()
        }
    }

    fun closePicker() {
        pickerOpen = false
    }

    /**
     * Matches a case-insensitive substring of label, name or package name after trimming the
     * query. A null package never matches, and an empty query returns the full list.
     */
    fun filteredProcesses(): List<ProcInfo> {
        val q = processQuery.trim().lowercase()
        if (q.isEmpty()) return processes
        return processes.filter {
            it.label.lowercase().contains(q) ||
                it.name.lowercase().contains(q) ||
                it.packageName?.lowercase()?.contains(q) == true
        }
    }

    /**
     * Tries, in order: the engine's existing attachment if its PID is still listed, then the
     * remembered PID/package, then a lone non-host package. Otherwise it only sets status.
     */
    private suspend fun autoAttach(list: List<ProcInfo>) {
        // Already attached to something from the activity session.
        engine.target?.let { existing ->
            if (engine.attached && list.any { it.pid == existing.pid }) {
                target = existing
                prefs.lastTargetPid = existing.pid
                prefs.lastTargetPackage = existing.packageName
                status = "Attached · ${existing.label} · PID ${existing.pid}"
                return
            }
        }
        val rememberPid = prefs.lastTargetPid
        val rememberPackage = prefs.lastTargetPackage
        // The package check is lenient: a null remembered or listed package still counts as a
        // match on PID alone.
        val exactMain = list.firstOrNull {
            it.pid == rememberPid &&
                (rememberPackage == null || it.packageName == null || it.packageName == rememberPackage)
        }
        // The part before ':' is the base package; sameMain is the first listed process of that
        // package whose name has no ':'.
        val rememberedPackage = rememberPackage?.substringBefore(':')
        val sameMain = rememberedPackage?.let { pkg ->
            list.firstOrNull { it.packageName?.substringBefore(':') == pkg && !it.name.contains(':') }
        }
        // && binds tighter than ||. For example, a remembered PID that now belongs to
        // "pkg:render", with a main "pkg" process also listed, attaches to the main one. With no
        // PID match, sameMain is used and may be null.
        val rememberedTarget = if (exactMain == null || exactMain.name.contains(':') && sameMain != null) {
            // Prefer the package's main process over a remembered ':' sub-process.
            sameMain
        } else {
            exactMain
        }
        if (rememberedTarget != null) {
            attach(rememberedTarget)
            return
        }

        // Fall back to a single non-host package; several packages are left
        // to the picker.
        val nonHost = list.filter {
            it.packageName != null && it.packageName != hostPackage
        }
        val candidates = nonHost.distinctBy { it.packageName }
        val fallback = when {
            nonHost.size == 1 -> nonHost.first()
            candidates.size == 1 -> nonHost.firstOrNull { !it.name.contains(':') } ?: nonHost.first()
            else -> null
        }
        if (fallback != null) {
            attach(fallback)
            return
        }

        status = if (list.isEmpty()) {
            "No reachable process · start the game first"
        } else {
            "Tap the process row to choose"
        }
    }

    /**
     * Ignored during a scan. Success wipes hits, count, lastQuery and editing because they belong
     * to the old process. Pause is cleared whatever the outcome.
     */
    fun attach(proc: ProcInfo) {
        if (scanning) return
        pickerOpen = false
        scope.launch {
            status = "Attaching to ${proc.label}…"
            val ok = withContext(Dispatchers.IO) { engine.attach(proc) }
            paused = false
            if (ok) {
                target = proc
                hits = emptyList()
                hitCount = 0
                lastQuery = null
                editing = null
                prefs.lastTargetPid = proc.pid
                prefs.lastTargetPackage = proc.packageName
                status = "Attached · ${proc.label} · PID ${proc.pid}"
            } else {
                target = null
                status = "Attach failed · ${engine.lastReply}"
            }
        }
    }

    /**
     * The choice is saved in prefs, and the initial type and mode come from there.
     */
    fun chooseType(t: ValueType) {
        type = t
        prefs.lastTypeId = t.id
    }

    fun chooseMode(m: SearchMode) {
        mode = m
        prefs.lastModeId = m.id
        if (m.isFuzzy) {
            status = "Fuzzy scan: snapshots memory, then narrow with Changed / Inc / Dec"
        }
    }

    /**
     * Checks run in order: engine, target, then form fields; queryOrNull sets its own status text.
     * scanning is cleared only after applyResult has fetched the first page.
     */
    fun scan() {
        if (scanning) return
        if (!engineReady) {
            status = "Engine is still starting…"
            return
        }
        if (target == null) {
            status = "Pick a process first"
            pickerOpen = true
            return
        }
        val query = queryOrNull() ?: return
        scanning = true
        closePad()
        status = "Scanning ${query.describe()}…"
        scope.launch {
            applyResult(withContext(Dispatchers.IO) { engine.search(query) }, query)
            scanning = false
        }
    }

    /** One refinement step against the accumulated hit list. */
    fun nextScan() {
        if (scanning) return
        if (lastQuery == null) {
            // Nothing accumulated yet → a first scan with these settings.
            scan()
            return
        }
        if (!engineReady) return
        if (target == null) {
            status = "Pick a process first"
            pickerOpen = true
            return
        }
        if (mode == SearchMode.RANGE && value2.isBlank()) {
            status = "Range needs min and max"
            return
        }
        if (!mode.isFuzzy && value.isBlank()) {
            status = "Type the new value"
            return
        }
        scanning = true
        closePad()
        // A fuzzy "Changed" refine with an empty value shows "Refining changed · snapshot…".
        status = "Refining ${mode.label.lowercase()} · ${value.ifBlank { "snapshot" }}…"
        scope.launch {
            val n = withContext(Dispatchers.IO) {
                engine.refine(
                    ScanQuery(type, mode, value.trim(), value2.trim(), xorKey.trim().ifBlank { "0" }),
                )
            }
            // A negative count means the engine failed, and the old hits stay on screen.
            if (n < 0) {
                status = "Refine failed · ${engine.lastReply}"
                scanning = false
                return@launch
            }
            hitCount = n
            // Only the first PAGE hits are fetched again; loadMore adds the rest.
            hits = withContext(Dispatchers.IO) { engine.hits(0, PAGE) }
            status = if (n == 0) {
                "0 left · the value moved, press SCAN to start over"
            } else {
                "%,d left after refine".format(Locale.US, n)
            }
            scanning = false
        }
    }

    /**
     * scanning stays set during the clear so scan, write and attach are blocked until the engine
     * reset finishes.
     */
    fun clearSearch() {
        if (scanning) return
        scope.launch {
            scanning = true
            withContext(Dispatchers.IO) { engine.clearSearch() }
            hits = emptyList()
            hitCount = 0
            lastQuery = null
            editing = null
            closePad()
            status = "Search cleared"
            scanning = false
        }
    }

    fun resetForm() {
        value = ""
        value2 = ""
        xorKey = "0"
    }

    fun openPad(target: PadTarget) {
        padTarget = target
        padOpen = true
    }

    fun closePad() {
        padOpen = false
        padTarget = null
    }

    /**
     * Accepts only digits, '.' and '-'. Input is capped at 20 characters, and the cap also blocks
     * the sign toggle. '-' toggles a leading minus ("12" → "-12" → "12"), and a second '.' is
     * ignored.
     */
    fun padType(ch: Char) {
        if (ch == '.' || ch == '-' || ch.isDigit()) {
            val cur = padValue()
            if (cur.length >= 20) return
            val next = when {
                ch == '-' -> if (cur.startsWith("-")) cur.substring(1) else "-$cur"
                ch == '.' && cur.contains('.') -> cur
                else -> cur + ch
            }
            padSet(next)
        }
    }

    fun padBackspace() {
        padSet(padValue().dropLast(1))
    }

    fun padClear() {
        padSet("")
    }

    /**
     * A null padTarget reads as "" and padSet ignores it, so pad keys do nothing while the pad is
     * closed.
     */
    fun padValue(): String = when (padTarget) {
        PadTarget.VALUE -> value
        PadTarget.VALUE2 -> value2
        PadTarget.XOR_KEY -> xorKey
        PadTarget.EDIT_VALUE -> editText
        PadTarget.FREEZE_VALUE -> freezeEditText
        null -> ""
    }

    private fun padSet(v: String) {
        when (padTarget) {
            PadTarget.VALUE -> value = v
            PadTarget.VALUE2 -> value2 = v
            PadTarget.XOR_KEY -> xorKey = v
            PadTarget.EDIT_VALUE -> editText = v
            PadTarget.FREEZE_VALUE -> freezeEditText = v
            null -> Unit
        }
    }

    /**
     * Returns null after setting a status prompt. Values are trimmed, and a blank XOR key becomes
     * "0".
     */
    private fun queryOrNull(): ScanQuery? {
        if (mode == SearchMode.RANGE && value2.isBlank()) {
            status = "Range needs min and max"
            return null
        }
        if (!mode.isFuzzy && value.isBlank()) {
            status = "Type a value first"
            return null
        }
        return ScanQuery(
            type,
            mode,
            value.trim(),
            value2.trim(),
            xorKey.trim().ifBlank { "0" },
        )
    }

    /**
     * A negative n is a failed search, and earlier results are kept. lastQuery is recorded only on
     * success, which lets nextScan refine. For example, n=5000 gives "5,000 matches · 120 shown".
     */
    private suspend fun applyResult(n: Int, query: ScanQuery) {
        if (n < 0) {
            status = "Search failed · ${engine.lastReply}"
            return
        }
        hitCount = n
        lastQuery = query
        hits = withContext(Dispatchers.IO) { engine.hits(0, PAGE) }
        status = if (n == 0) {
            "0 matches · try another type or value"
        } else {
            "%,d matches · %d shown".format(Locale.US, n, hits.size)
        }
    }

    fun loadMore() {
        // offset is the number of hits already loaded.
        if (scanning || hits.size >= hitCount) return
        val offset = hits.size
        scope.launch {
            val more = withContext(Dispatchers.IO) { engine.hits(offset, PAGE) }
            // The page is appended only if hits still has that size. A page fetched before a
            // rescan or refreshPage replaced the list is dropped.
            if (more.isNotEmpty() && hits.size == offset) hits = hits + more
        }
    }

    /**
     * Re-reads from the start at least PAGE entries, so pages already loaded stay: 240 loaded hits
     * read 240, and 50 read 120. hitCount is raised if more entries come back than known.
     */
    fun refreshPage() {
        if (hits.isEmpty() || scanning) return
        val count = maxOf(hits.size, PAGE)
        scope.launch {
            val fresh = withContext(Dispatchers.IO) { engine.hits(0, count) }
            if (fresh.isNotEmpty()) {
                hits = fresh
                if (fresh.size > hitCount) hitCount = fresh.size
            }
        }
    }

    fun togglePause() {
        if (scanning) return
        val t = target ?: run {
            status = "Pick a process first"
            pickerOpen = true
            return
        }
        if (!engineReady) {
            status = "Engine is still starting…"
            return
        }
        // Captured before the launch. paused ends true when a pause succeeds or when a resume
        // fails, and false otherwise.
        val wantPause = !paused
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                if (wantPause) engine.pause() else engine.resume()
            }
            paused = if (wantPause) ok else !ok
            status = when {
                wantPause && ok -> "PAUSED · ${t.label} · scans still work"
                wantPause -> "Pause failed · ${engine.lastReply}"
                ok -> "Resumed · ${t.label}"
                else -> "Resume failed · ${engine.lastReply}"
            }
        }
    }

    /**
     * Only opens the confirmation dialog, after checking that hits exist and VALUE is filled;
     * writeAll does the work.
     */
    fun askWriteAll() {
        if (scanning) return
        if (hitCount <= 0 || hits.isEmpty()) {
            status = "Scan first · there are no addresses yet"
            return
        }
        if (value.isBlank()) {
            status = "Type the value into VALUE first"
            return
        }
        writeAllOpen = true
    }

    fun cancelWriteAll() {
        writeAllOpen = false
    }

    /**
     * The dialog closes even if the write is refused. The engine writes VALUE as the current type
     * to its whole result set; null means failure, otherwise the pair is ok and failed counts.
     */
    fun writeAll() {
        writeAllOpen = false
        if (scanning) return
        val n = value.trim()
        if (n.isBlank()) {
            status = "Type a value first"
            return
        }
        val total = hitCount
        if (total <= 0) return
        scanning = true
        status = "Writing $n to $total addresses…"
        scope.launch {
            val res = withContext(Dispatchers.IO) { engine.writeAll(type, n) }
            scanning = false
            if (res == null) {
                status = "Write all failed · ${engine.lastReply}"
                return@launch
            }
            val (ok, fail) = res
            // Frozen addresses keep their shown value in the local list; the others show the
            // written value.
            hits = hits.map {
                if (frozen[it.addr] == true) it else it.copy(value = n)
            }
            editing = editing?.let {
                if (frozen[it.addr] == true) it else it.copy(value = n)
            }
            status = if (fail == 0) {
                "Wrote %s to %,d addresses".format(Locale.US, n, ok)
            } else {
                "Wrote %s to %,d · %,d failed".format(Locale.US, n, ok, fail)
            }
        }
    }

    /**
     * Opening the panel also resets any pending freeze edit and re-reads live values.
     */
    fun toggleFreezePanel() {
        freezeOpen = !freezeOpen
        if (freezeOpen) {
            freezeEditAddr = null
            closePad()
            refreshFreezeLive()
        }
    }

    fun closeFreezePanel() {
        freezeOpen = false
        freezeEditAddr = null
        closePad()
    }

    /**
     * Keys are copied on main before the IO hop. Each read uses the stored type, or DWORD if none
     * is stored. A failed read leaves any older entry in place, because putAll only merges.
     */
    fun refreshFreezeLive() {
        if (frozen.isEmpty()) return
        scope.launch {
            val addrs = frozen.keys.toList()
            val vals = withContext(Dispatchers.IO) {
                val live = HashMap<Long, String>()
                for (addr in addrs) {
                    engine.read(addr, freezeTypes[addr] ?: ValueType.DWORD)?.let { live[addr] = it }
                }
                live
            }
            freezeLive.putAll(vals)
        }
    }

    fun beginFreezeEdit(addr: Long) {
        freezeEditAddr = addr
        // Prefills with the frozen value, then the last live read, then "".
        freezeEditText = freezeValues[addr] ?: freezeLive[addr].orEmpty()
        openPad(PadTarget.FREEZE_VALUE)
    }

    fun cancelFreezeEdit() {
        freezeEditAddr = null
        freezeEditText = ""
        if (padTarget == PadTarget.FREEZE_VALUE) closePad()
    }

    /**
     * The freeze keeps its existing owner, so editing a freeze created elsewhere does not take it
     * over; an untagged address counts as "panel".
     */
    fun applyFreezeEdit() {
        val addr = freezeEditAddr ?: return
        val n = freezeEditText.trim()
        if (n.isBlank()) {
            status = "Type a value first"
            return
        }
        val t = freezeTypes[addr] ?: ValueType.DWORD
        val owner = freezeOwners[addr] ?: "panel"
        scope.launch {
            status = "Freezing $n at ${addrText(addr)}…"
            val ok = withContext(Dispatchers.IO) { engine.freezeAddr(addr, t, n, owner) }
            if (ok) {
                status = "Frozen at $n · ${addrText(addr)}"
                freezeEditAddr = null
                freezeEditText = ""
                closePad()
                refreshFreezeLive()
            } else {
                status = "Freeze failed · ${engine.lastReply}"
            }
        }
    }

    /**
     * The unfreeze result is not checked; the live entry and any open edit for the address are
     * dropped.
     */
    fun unfreezeAddr(addr: Long) {
        scope.launch {
            withContext(Dispatchers.IO) { engine.unfreeze(addr) }
            freezeLive.remove(addr)
            if (freezeEditAddr == addr) cancelFreezeEdit()
            status = "Freeze removed · ${addrText(addr)}"
        }
    }

    /** Releases only panel-owned freezes. */
    fun unfreezePanelAll() {
        val owned = freezeOwners.any { it.value == "panel" }
        if (!owned) {
            status = "No panel-owned freezes"
            return
        }
        scope.launch {
            withContext(Dispatchers.IO) { EngineHub.releaseOwned(app, "panel") }
            freezeLive.clear()
            if (freezeEditAddr != null) cancelFreezeEdit()
            status = "Panel freezes released"
        }
    }

    /**
     * Prefills with the frozen value when one exists, since that is what the address is held at.
     */
    fun beginEdit(hit: Hit) {
        editing = hit
        val frozenAt = freezeValues[hit.addr]
        editText = frozenAt ?: hit.value
        status = "Editing ${addrText(hit.addr)}"
    }

    fun cancelEdit() {
        editing = null
        if (padTarget == PadTarget.EDIT_VALUE) closePad()
    }

    /**
     * onDone(false) fires at once for a blank value; otherwise it fires after the engine replies.
     * A frozen address is re-frozen at the new value under its current owner, so the held value
     * matches the write; that freeze result is not checked.
     */
    fun write(hit: Hit, newValue: String, onDone: (Boolean) -> Unit = {}) {
        if (newValue.isBlank()) {
            status = "Type a value first"
            onDone(false)
            return
        }
        scope.launch {
            status = "Writing $newValue…"
            val ok = withContext(Dispatchers.IO) { engine.writeOne(hit, newValue) }
            if (ok) {
                hits = hits.map { if (it.addr == hit.addr) it.copy(value = newValue) else it }
                if (editing?.addr == hit.addr) editing = editing?.copy(value = newValue)
                if (frozen[hit.addr] == true) {
                    val owner = freezeOwners[hit.addr] ?: "panel"
                    withContext(Dispatchers.IO) { engine.freeze(hit, newValue, owner) }
                    status = "Wrote $newValue · freeze follows the new value"
                } else {
                    status = "Wrote $newValue → ${addrText(hit.addr)}"
                }
            } else {
                status = "Write failed · ${engine.lastReply}"
            }
            onDone(ok)
        }
    }

    /**
     * Acts as a toggle on the frozen map read inside the coroutine. New freezes are always tagged
     * "panel". The unfreeze result is not checked.
     */
    fun toggleFreeze(hit: Hit, valueNow: String = hit.value) {
        scope.launch {
            if (frozen[hit.addr] == true) {
                withContext(Dispatchers.IO) { engine.unfreeze(hit.addr) }
                status = "Freeze removed · ${addrText(hit.addr)}"
                return@launch
            }
            if (valueNow.isBlank()) {
                status = "Open the hit and type a freeze value"
                return@launch
            }
            val ok = withContext(Dispatchers.IO) { engine.freeze(hit, valueNow, "panel") }
            status = if (ok) {
                "Frozen at $valueNow · ${addrText(hit.addr)}"
            } else {
                "Freeze failed · ${engine.lastReply}"
            }
        }
    }

    /**
     * The scope is cancelled first, so no pending coroutine touches state afterwards. The paused
     * value is captured before being reset. A plain thread runs the blocking calls, since the
     * scope is gone, and separate runCatching blocks let the release run even if resume throws.
     */
    fun destroy(releaseFreezes: Boolean) {
        scope.cancel()
        val wasPaused = paused
        paused = false
        // Resume and release block, so they run off the main thread.
        Thread {
            if (wasPaused) runCatching { engine.resume() }
            if (releaseFreezes) runCatching {
                EngineHub.releaseOwned(app, "panel")
            }
        }.apply { name = "anime-panel-release" }.start()
    }

    /**
     * The first listed process whose package is in ProcessRepo.VIRTUAL_HOSTS, or null if none is
     * listed. In autoAttach a null host excludes nothing extra.
     */
    val hostPackage: String?
        get() = processes.firstOrNull { it.packageName in ProcessRepo.VIRTUAL_HOSTS }?.packageName

    /**
     * Upper-case hex with a 0x prefix: 4096 gives "0x1000".
     */
    fun addrText(addr: Long) =
        "0x${addr.toString(16).uppercase(Locale.US)}"

    companion object {
        /**
         * PAGE is the page size for hit fetches and the minimum count refreshPage reads.
         */
        const val PAGE = 120
    }
}
