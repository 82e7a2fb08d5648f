package com.midebex.animeandroid.core

import android.content.Context
import java.io.File
import java.io.Writer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Root engine: starts the helper executable (shipped as libanimehelper.so in the app's native
 * library folder) as root through `su -c`, and speaks the text protocol over its stdin/stdout.
 */
class HelperClient(private val ctx: Context) : EngineTransport {

    private var proc: Process? = null
    private var writer: Writer? = null
    private val lines = LinkedBlockingQueue<String>()
    @Volatile private var helperUid = -1
    @Volatile override var lastError: String = ""
        private set

    override val tag: String get() = "root"
    override val uid: Int get() = helperUid

    override fun isRunning(): Boolean = proc?.isAlive == true

    @Synchronized
    override fun start(): Boolean {
        if (isRunning()) return true
        val exe = File(ctx.applicationInfo.nativeLibraryDir ?: "", "libanimehelper.so")
        if (!exe.isFile) { lastError = "helper missing: ${exe.path}"; return false }
        val p = try {
            ProcessBuilder("su", "-c", exe.absolutePath).start()
        } catch (t: Throwable) {
            lastError = "su unavailable: ${t.message}"; return false
        }
        lines.clear()
        thread(isDaemon = true, name = "anime-helper") {
            runCatching { p.inputStream.bufferedReader().forEachLine { lines.put(it) } }
        }
        proc = p; writer = p.outputStream.bufferedWriter()
        // The helper greets with "OK animehelper <uid>"; the uid is its last token.
        val hello = reply(15_000).firstOrNull()?.trim().orEmpty()
        if (hello.startsWith("OK animehelper")) {
            helperUid = hello.split(' ').lastOrNull()?.toIntOrNull() ?: -1
            lastError = ""
            return true
        }
        val err = if (p.isAlive) "" else runCatching { p.errorStream.bufferedReader().readText().trim() }.getOrDefault("")
        lastError = err.ifBlank { hello.ifBlank { "helper handshake failed" } }
        shutdown()
        return false
    }

    @Synchronized
    override fun shutdown() {
        runCatching { writer?.close() }
        proc?.destroy()
        proc = null; writer = null; helperUid = -1
    }

    /**
     * Reply lines up to END; stops early when the helper dies or [timeoutMs] passes. A helper that
     * timed out is stopped, so its late reply can't be read as the next command's.
     */
    private fun reply(timeoutMs: Long): List<String> {
        val out = ArrayList<String>()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) { lastError = "helper timed out"; out.add("ERR $lastError"); proc?.destroy(); break }
            val line = lines.poll(minOf(left, 200), TimeUnit.MILLISECONDS)
            if (line == null) {
                if (!isRunning() && lines.isEmpty()) { lastError = "helper exited"; break }
                continue
            }
            if (line == "END") break
            if (line.isNotEmpty()) out.add(line)
        }
        return out
    }

    @Synchronized
    private fun run(cmd: String, timeoutMs: Long): List<String> {
        val w = writer
        if (!isRunning() || w == null) return listOf("ERR helper not running")
        return try {
            w.write(cmd); w.write("\n"); w.flush()
            reply(timeoutMs)
        } catch (t: Throwable) {
            lastError = t.message ?: "helper write failed"
            listOf("ERR $lastError")
        }
    }

    override fun exec(cmd: String, timeoutMs: Long): List<String> = run(cmd, timeoutMs)
    override fun execMulti(cmd: String, timeoutMs: Long): List<String> = run(cmd, timeoutMs)
}
