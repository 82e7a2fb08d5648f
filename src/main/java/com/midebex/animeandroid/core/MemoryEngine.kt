package com.midebex.animeandroid.core

import android.content.Context
import android.util.Log

/**
 * High-level memory-scan engine.
 *
 * It prefers the ROOT helper process (needs su) and falls back to the
 * IN-PROCESS engine (JniClient) when root isn't available. Both are driven
 * through the same text command protocol.
 */
class MemoryEngine(private val ctx: Context) {
    /** Root-helper client (preferred). */
    private val rootClient = HelperClient(ctx)
    /** In-process fallback client (no root). */
    private val localClient = JniClient()
    private var client: EngineTransport = rootClient

    var mode: EngineMode = EngineMode.NONE
        private set
    /** Last failure when neither mode could connect. */
    var connectError: String = ""
        private set

    /** True when running in the in-process (non-root) fallback. */
    val rootless: Boolean get() = mode == EngineMode.LOCAL

    var attached = false
        private set
    var target: ProcInfo? = null
        private set

    /** Diagnostic text from the last connect() / listProcesses() call. */
    @Volatile var debugInfo: String = ""
        private set

    private fun command(cmd: String, timeoutMs: Long = 90_000): List<String> = synchronized(ioLock) {
        client.exec(cmd, timeoutMs)
    }

    private fun one(cmd: String, timeoutMs: Long = 90_000): String = synchronized(ioLock) {
        client.execOne(cmd, timeoutMs).also { lastReply = it }
    }
    private fun multi(cmd: String, timeoutMs: Long = 90_000): List<String> = synchronized(ioLock) {
        client.execMulti(cmd, timeoutMs)
    }
    private val ioLock = Any()
    var lastReply: String = ""
        private set

    private fun parseCount(reply: String): Int {
        val p = reply.trim().split(' ')
        return if (p.size >= 2 && p[0] == "OK") p[1].toIntOrNull() ?: 0 else -1
    }

    val lastError: String get() = if (connectError.isBlank()) client.lastError else connectError
    val uid: Int get() = client.uid
    val isAlive: Boolean get() = client.isRunning()

    /**
     * Start the engine: try the ROOT helper first, and fall back to the
     * IN-PROCESS engine if there's no usable root. Idempotent.
     */
    fun connect(): Boolean {
        if (client.isRunning()) return true
        mode = EngineMode.NONE
        connectError = ""
        if (rootClient.start()) {
            client = rootClient; mode = EngineMode.ROOT
            debugInfo = "root uid=${rootClient.uid}"
            return true
        }
        val rootErr = rootClient.lastError.ifBlank { "su unavailable" }
        rootClient.shutdown()
        if (localClient.start()) {
            client = localClient; mode = EngineMode.LOCAL
            debugInfo = "local uid=${localClient.uid}"
            return true
        }
        connectError = "root: $rootErr · in-process: ${localClient.lastError.ifBlank { "failed" }}"
        debugInfo = "root=$rootErr · local=${localClient.lastError}"
        client = rootClient
        mode = EngineMode.NONE
        return false
    }

    fun disconnect() {
        if (attached) runCatching { command("DETACH") }
        runCatching { client.shutdown() }
        client = rootClient
        mode = EngineMode.NONE
        attached = false; target = null
    }

    // ------- process list ---------------------------------------------------

    fun listProcesses(): List<RawProc> {
        // helper replies the whole listing as a single multi-line block
        val lines = multi("PS", 20_000)
        val list = ArrayList<RawProc>(160)
        for (raw in lines) {
            if (!raw.startsWith("P ")) continue
            val p = raw.split(' ', limit = 4)
            if (p.size < 4) continue
            val pid = p[1].toIntOrNull() ?: continue
            val uid = p[2].toIntOrNull() ?: continue
            val name = p[3].trim()
            if (name.isEmpty() || name.startsWith("[")) continue
            list.add(RawProc(pid, uid, name))
        }
        val myUid = client.uid
        debugInfo = "PS lines=${lines.size} parsed=${list.size} uid=$myUid same=${list.count { it.uid == myUid }}" +
            (if (lines.isEmpty()) " empty" else " first=${lines.first()}")
        Log.d("AnimeEngine", debugInfo)
        // In-process fallback can only see/attach to its own UID.
        if (mode == EngineMode.LOCAL) return list.filter { it.uid == myUid }
        return list
    }

    // ------- attach / detach -----------------------------------------------

    fun attach(proc: ProcInfo): Boolean {
        val r = one("ATTACH ${proc.pid}")
        attached = r.startsWith("OK")
        target = if (attached) proc else null
        return attached
    }

    fun detach() {
        if (attached) command("DETACH"); attached = false; target = null
    }

    // ------- search / refine -----------------------------------------------

    fun updateMaxHits(n: Int) { command("SET max $n") }

    fun updateRegionMode(mode: Int) { command("SET regions $mode") }

    /** Fresh first scan. Returns candidate count. */
    fun search(q: ScanQuery): Int {
        val v1 = q.v1.ifBlank { "0" }
        val r = if (q.type == ValueType.XOR) {
            one("SEARCH ${ValueType.XOR.id} ${q.mode.id} $v1 ${q.xorKey.ifBlank { "0" }}", 180_000)
        } else if (q.mode.isFuzzy)
            one("SEARCH ${q.type.id} ${q.mode.id} 0 0", 180_000)
        else
            one("SEARCH ${q.type.id} ${q.mode.id} $v1 ${q.v2.ifBlank { "0" }}", 180_000)
        return parseCount(r)
    }

    /** Re-filter the kept candidates. Returns new candidate count. */
    fun refine(mode: SearchMode, v1: String, v2: String): Int {
        val r = one("REFINE ${mode.id} ${v1.ifBlank { "0" }} ${v2.ifBlank { "0" }}", 180_000)
        return parseCount(r)
    }

    /** Re-attaches to the current target, if any. Always returns 0. */
    fun resetSearch(): Int {
        val t = target ?: return 0
        attach(t)
        return 0
    }

    fun count(): Int = parseCount(one("COUNT"))

    fun page(offset: Int, limit: Int): List<Hit> {
        // helper replies the whole GET block in one go
        val lines = multi("GET $offset $limit", 30_000)
        val out = ArrayList<Hit>(lines.size)
        var idx = offset
        for (raw in lines) {
            if (!raw.startsWith("H ")) continue
            val p = raw.split(' ', limit = 4)
            if (p.size < 4) continue
            val addr = p[1].toLongOrNull(16) ?: continue
            val t = ValueType.of(p[2].toIntOrNull() ?: ValueType.DWORD.id)
            out.add(Hit(idx++, addr, t, p[3]))
        }
        return out
    }

    // ------- read / write / freeze -----------------------------------------

    fun read(addr: Long, type: ValueType): String? {
        val r = one("READ ${addr.toString(16)} ${type.id}")
        return if (r.startsWith("OK")) r.substring(3) else null
    }

    fun write(addr: Long, type: ValueType, value: String): Boolean =
        one("WRITE ${addr.toString(16)} ${type.id} $value").startsWith("OK")

    fun freeze(addr: Long, type: ValueType, value: String, intervalMs: Int): Boolean =
        one("FREEZE ${addr.toString(16)} ${type.id} $value $intervalMs").startsWith("OK")

    fun unfreeze(addr: Long): Boolean = one("UNFREEZE ${addr.toString(16)}").startsWith("OK")
    fun unfreezeAll() { command("UNFREEZEALL") }
    fun pause(): Boolean = one("PAUSE").startsWith("OK")
    fun resume(): Boolean = one("RESUME").startsWith("OK")

    /** Write [value] to every current result. Returns (ok, failed). */
    fun writeAll(value: String): Pair<Int, Int>? {
        val p = one("WRITEALL $value", timeoutMs = 300_000).trim().split(' ')
        if (p.size >= 3 && p[0] == "OK") return Pair(p[1].toIntOrNull() ?: return null, p[2].toIntOrNull() ?: return null)
        return null
    }
    fun freezeCount(): Int = parseCount(one("FREEZECOUNT"))

    data class RawProc(val pid: Int, val uid: Int, val name: String)
}
