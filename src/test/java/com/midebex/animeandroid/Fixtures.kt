package com.midebex.animeandroid

import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.midebex.animeandroid.core.EngineHub
import java.io.File

// Shared by the tests and the start command (AppLauncher).

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Where the build put the engine stand-in: the helper, the JNI library and the test target. */
val nativeDir: File = File("target/native").absoluteFile

/**
 * A fresh engine, as in a new app process: the last test's engine is shut down and EngineHub
 * forgets it. With [helper] the app's native library folder holds the root helper; without, none.
 */
fun freshEngine(helper: Boolean = true) {
    for (name in listOf("engine", "repo")) {
        val field = EngineHub::class.java.getDeclaredField(name).apply { isAccessible = true }
        if (name == "engine") (field.get(EngineHub) as com.midebex.animeandroid.core.MemoryEngine?)?.disconnect()
        field.set(EngineHub, null)
    }
    EngineHub.frozen.clear()
    app.applicationInfo.nativeLibraryDir = if (helper) nativeDir.path else File(nativeDir, "none").path
}

/** Idles the main looper until [cond] holds; engine work runs on real threads meanwhile. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 60_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** Every text and field value on screen, in layout order. */
fun texts(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
        node.children.flatMap { texts(it) }

/** A small process holding one int, driven over its stdin (stubs/animetarget.c). */
class Target(initial: Int = 0x5A17C0DE) : AutoCloseable {
    private val proc = ProcessBuilder(File(nativeDir, "animetarget").path, initial.toString()).start()
    private val out = proc.inputStream.bufferedReader()
    private val first = out.readLine().split(' ')
    val pid: Int = first[0].toInt()
    val addr: Long = first[1].toLong(16)

    /** Sends a command (`set <n>`, `inc`, `get`) and returns the value the target holds after it. */
    fun send(cmd: String): Int {
        proc.outputStream.write("$cmd\n".toByteArray()); proc.outputStream.flush()
        return out.readLine().removePrefix("OK ").trim().toInt()
    }

    override fun close() { proc.destroy(); proc.waitFor() }
}
