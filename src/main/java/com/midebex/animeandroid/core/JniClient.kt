/*
 * Runs engine commands through the in-process JNI engine and exposes them via the EngineTransport
 * interface. start loads the native library, performs the handshake and records the engine uid;
 * every command goes through run, which starts the engine on first use. Failures never throw: they
 * are kept in lastError and returned as "ERR" lines.
 */
package com.midebex.animeandroid.core

/**
 * Virtual space (engine in-process): delegates to the engine via JNI.
 */
class JniClient : EngineTransport {

    @Volatile private var started = false
    @Volatile private var engineUid = -1
    @Volatile override var lastError: String = ""
        private set

    override val tag: String get() = "virtual"
    override val uid: Int get() = engineUid

    override fun isRunning(): Boolean = started && JniEngine.load()

    @Synchronized
    override fun start(): Boolean {
        if (isRunning()) return true
        if (!JniEngine.load()) { lastError = "libanimecore.so could not be loaded"; started = false; return false }
        return try {
            val hello = JniEngine.nativeStart().trim()
            // Only a trimmed reply beginning with this prefix counts as success; any other reply
            // becomes lastError. If the last token of a successful reply is not an integer,
            // engineUid is -1.
            if (hello.startsWith("OK animehelper")) {
                // the uid is the last whitespace-separated token of the handshake line
                engineUid = hello.split(' ').lastOrNull()?.toIntOrNull() ?: -1
                started = true; lastError = ""; true
            } else {
                lastError = hello.ifBlank { "engine handshake failed" }
                started = false; false
            }
        } catch (t: Throwable) {
            lastError = t.message ?: "JNI handshake failed"; started = false; false
        }
    }

    override fun shutdown() {
        if (!started) return
        // Each command has its own try, so a failing DETACH still lets UNFREEZEALL run and the
        // state reset.
        try { JniEngine.nativeExec("DETACH") } catch (_: Throwable) {}
        try { JniEngine.nativeExec("UNFREEZEALL") } catch (_: Throwable) {}
        started = false; engineUid = -1
    }

    private fun run(cmd: String): List<String> {
        if (!started && !start()) return listOf("ERR local engine unavailable")
        return try {
            // The reply is split into lines, and empty lines and the "END" terminator are dropped.
            JniEngine.nativeExec(cmd).split('\n').filter { it.isNotEmpty() && it != "END" }
        } catch (t: Throwable) {
            lastError = t.message ?: "JNI call failed"
            listOf("ERR $lastError")
        }
    }

    /**
     * timeoutMs is ignored, and both exec variants make the same single native call.
     */
    override fun exec(cmd: String, timeoutMs: Long): List<String> = run(cmd)
    override fun execMulti(cmd: String, timeoutMs: Long): List<String> = run(cmd)
}
