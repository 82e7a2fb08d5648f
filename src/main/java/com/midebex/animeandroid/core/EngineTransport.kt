package com.midebex.animeandroid.core

/**
 * One way of reaching the engine: the root helper ([HelperClient]) or the in-process library
 * ([JniClient]). Both speak the same text protocol: one command a line, reply lines up to `END`.
 */
interface EngineTransport {
    val tag: String
    val uid: Int
    val lastError: String
    fun isRunning(): Boolean
    fun start(): Boolean
    fun shutdown()
    fun exec(cmd: String, timeoutMs: Long): List<String>
    fun execMulti(cmd: String, timeoutMs: Long): List<String>

    /** The first reply line, or "" when there is none. */
    fun execOne(cmd: String, timeoutMs: Long): String = exec(cmd, timeoutMs).firstOrNull() ?: ""
}
