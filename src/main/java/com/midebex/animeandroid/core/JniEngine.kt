package com.midebex.animeandroid.core

/**
 * Virtual space: the engine built as libanimecore.so and called directly
 * in-process over JNI.
 */
internal object JniEngine {
    private var loaded = false

    @Synchronized
    fun load(): Boolean {
        if (loaded) return true
        loaded = try { System.loadLibrary("animecore"); true } catch (_: Throwable) { false }
        return loaded
    }

    external fun nativeStart(): String
    external fun nativeExec(cmd: String): String

    // Lua scripts (LuaRunner): the engine's Lua runtime, console and dialogs.
    external fun nativeLuaNew(): String
    external fun nativeLuaRun(script: String): String
    external fun nativeLuaRunning(): Boolean
    external fun nativeLuaPoll(): String
    external fun nativeLuaStop()
    external fun nativeLuaAnswer(id: Int, text: String)
    external fun nativeLuaSetVisible(visible: Boolean)
}
