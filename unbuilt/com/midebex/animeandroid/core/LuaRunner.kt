/*
 * Runs Lua scripts through JniEngine and mirrors their output into Compose state. run loads the
 * engine, creates a Lua state and starts the script. pollLoop then drains the engine every 60 ms
 * on the main thread until running turns false. Each polled record becomes a console line, an exit
 * or a pending question. The UI resolves that question through answer or cancelDialog, which
 * return its id to the engine. refresh keeps scripts in step with the lua folder under filesDir.
 */
package com.midebex.animeandroid.core

import android.content.Context
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs Lua scripts through the native engine, polling its console and
 * forwarding its questions into Compose state.
 */
class LuaRunner(private val context: Context) {
    private val app = context.applicationContext
    /**
     * Main.immediate keeps every Compose state write on the main thread, and SupervisorJob stops
     * one failed child coroutine from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val scriptsDir: File get() = File(app.filesDir, "lua")

    var scripts by mutableStateOf<List<File>>(emptyList())
        private set
    var running by mutableStateOf(false)
        private set
    var startedAt by mutableStateOf<String?>(null)
        private set
    var console: SnapshotStateList<LuaLine> = mutableStateListOf()
    var question by mutableStateOf<LuaQuestion?>(null)
        private set
    var waitingVisible by mutableStateOf(false)
        private set
    var engineError by mutableStateOf<String?>(null)
        private set

    fun refresh() {
        runCatching { scriptsDir.mkdirs() }
        // Auto-adopt a Subway_Surfers.lua dropped in Downloads so it shows up
        // in the script list with no import step.
        runCatching {
            val dl = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
            val src = File(dl, "Subway_Surfers.lua")
            val dst = File(scriptsDir, "Subway_Surfers.lua")
            // Copies only when no script of that name exists yet, so a copy already in the scripts
            // dir is never overwritten.
            if (src.isFile && !dst.exists()) src.copyTo(dst)
        }
        // A null listing or any exception yields an empty list, and the sort ignores case, so
        // A.lua comes before b.lua.
        scripts = runCatching {
            scriptsDir.listFiles { f -> f.isFile && f.name.endsWith(".lua", true) }
                ?.sortedBy { it.name.lowercase(Locale.ROOT) }.orEmpty()
        }.getOrDefault(emptyList())
    }

    /** Save imported script content into the scripts dir and refresh. */
    fun importScript(content: String, name: String) {
        // Strips any folder part and replaces unsafe characters: "dir/My Script!.txt" becomes
        // "My_Script_.txt.lua". A file with the same name is overwritten.
        var base = name.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        if (!base.endsWith(".lua", true)) base += ".lua"
        runCatching { scriptsDir.mkdirs() }
        runCatching { File(scriptsDir, base).writeText(content) }.onFailure { engineError = it.message }
        refresh()
    }

    fun run(script: File) {
        // Only one script runs at a time, and further calls are ignored while running.
        if (running) return
        if (!JniEngine.load()) { engineError = "Native engine unavailable"; return }
        val content = runCatching { script.readText() }.getOrElse { e ->
            engineError = e.message; return
        }
        val err = JniEngine.nativeLuaNew()
        if (err.isNotEmpty()) { engineError = err; return }
        // State is reset only after a new Lua state was created, so an earlier failure leaves the
        // old console visible.
        console.clear(); question = null; waitingVisible = false; engineError = null
        val perr = JniEngine.nativeLuaRun(content)
        // A start error leaves running false and starts no poll loop.
        if (perr.isNotEmpty()) { console.add(LuaLine.Error(perr)); engineError = perr; running = false; return }
        // The script may already have finished, and pollLoop still drains once after the loop.
        running = JniEngine.nativeLuaRunning()
        startedAt = script.name
        pollLoop()
    }

    fun stop() { JniEngine.nativeLuaStop() }

    /** Resolve the pending dialog and pass the answer to the engine. */
    fun answer(text: String) {
        val q = question ?: return
        // Cleared before calling the engine, so a question arriving in the next drain is not
        // rejected as overlapping.
        question = null
        JniEngine.nativeLuaAnswer(q.id, text)
    }

    /**
     * Cancelling sends "0" as the answer.
     */
    fun cancelDialog() { answer("0") }

    /** Forward visibility to the engine; clears the waiting flag when shown. */
    fun setVisible(visible: Boolean) {
        JniEngine.nativeLuaSetVisible(visible)
        if (visible) waitingVisible = false
    }

    private fun pollLoop() {
        scope.launch {
            while (running) {
                drain()
                delay(60)
            }
            // One last drain after the loop ends.
            drain()
        }
    }

    private fun drain() {
        running = JniEngine.nativeLuaRunning()
        // running is read before polling, so an EXIT record in this batch can still set it to
        // false.
        val raw = JniEngine.nativeLuaPoll().ifEmpty { return }
        // Records are separated by RS (0x1E), fields by US (0x1F).
        for (rec in raw.split("\u001e")) {
            if (rec.isEmpty()) continue
            // The limit keeps extra US separators inside the body. "Q:CHOICE", "7", "a US b" gives
            // id 7, kind "CHOICE" and fields [a, b].
            val f = rec.split("\u001f", limit = 3)
            val kind = f.getOrNull(0) ?: continue
            // A missing or non-numeric id becomes 0.
            val id = f.getOrNull(1)?.toIntOrNull() ?: 0
            val body = f.getOrElse(2) { "" }
            when (kind) {
                "LOG" -> addLine(LuaLine.Log(body))
                "EXIT" -> running = false
                "ERROR" -> addLine(LuaLine.Error(body))
                "TOAST" -> addLine(LuaLine.Toast(body))
                "Q:ALERT", "Q:MULTI", "Q:CHOICE", "Q:PROMPT" ->
                    showQuestion(kind.substring(2), id, body.split("\u001f"))
                else -> addLine(LuaLine.Log("[$kind] $body"))
            }
        }
        // A dialog is discarded once the script has ended.
        if (!running) question = null
    }

    private fun showQuestion(kind: String, id: Int, fields: List<String>) {
        // Only one question can be pending. A second one is logged and never answered.
        if (question != null) {
            addLine(LuaLine.Error("Dropped overlapping dialog $kind"))
            return
        }
        question = LuaQuestion(id, kind, fields)
    }

    private fun addLine(line: LuaLine) {
        console.add(line)
        val cap = 600
        // When the console passes 600 lines, the 200 oldest are removed, so 601 lines drop to 401.
        if (console.size > cap) repeat(200) { if (console.isNotEmpty()) console.removeAt(0) }
    }
}
