package com.midebex.animeandroid

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.midebex.animeandroid.core.EngineHub
import java.io.File
import org.robolectric.Shadows.shadowOf

// Shared by the tests and the start command (AppLauncher).

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Where the build put the engine stand-in: the helper, the JNI library and the test target. */
val nativeDir: File = File("target/native").absoluteFile

/**
 * A fresh engine, as in a new app process: the last test's engine is shut down and EngineHub
 * forgets it. With [helper] the app's native library folder holds the root helper; without, none.
 */
fun freshEngine(helper: Boolean = true) {
    // Both fields are private, so reflection is the only way to reset the singleton between tests.
    for (name in listOf("engine", "repo")) {
        val field = EngineHub::class.java.getDeclaredField(name).apply { isAccessible = true }
        // The old engine is disconnected before its reference is dropped, so its session ends
        // first.
        if (name == "engine") (field.get(EngineHub) as com.midebex.animeandroid.core.MemoryEngine?)?.disconnect()
        field.set(EngineHub, null)
    }
    // frozen outlives the engine; a leftover entry would show an address as frozen in the next
    // test.
    EngineHub.frozen.clear()
    // The "none" folder holds no helper, which forces the in-process path.
    app.applicationInfo.nativeLibraryDir = if (helper) nativeDir.path else File(nativeDir, "none").path
    // Robolectric keeps classes across tests, so lifecycle's shared AndroidViewModelFactory would
    // hand AppViewModel the first test's Application (and its Prefs); a new process starts without it.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** Idles the main looper until [cond] holds; engine work runs on real threads meanwhile. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 60_000, cond: () -> Boolean) {
    // The deadline is checked only after cond, so a condition that holds at the deadline still
    // passes.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // waitForIdle runs pending main-looper work, such as recomposition and state updates,
        // between checks.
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

/**
 * These are the scenarios opened by launchApp; closeApps closes them together.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Starts MainActivity as the launcher does and waits until the engine connect and first listing end.
 * Call [closeApps] after the test: an activity left open keeps Compose from ever being idle.
 */
fun ComposeTestRule.launchApp(): Pair<ActivityScenario<MainActivity>, AppViewModel> {
    lateinit var vm: AppViewModel
    val scenario = ActivityScenario.launch(MainActivity::class.java).also { launched += it }
    // The provider on the activity returns the same AppViewModel the screens use.
    scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    waitFor { vm.rootState != RootState.CHECKING && !vm.loadingProcesses }
    return scenario to vm
}

fun closeApps() { launched.forEach { it.close() }; launched.clear() }

/** Registers an installed app, so a process of that name gets its label. */
fun installApp(pkg: String, label: String) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
}

/**
 * A small process holding one int, driven over its stdin (stubs/animetarget.c); with [name] it runs
 * under that process name, as an app's process would.
 */
class Target(initial: Int = 0x5A17C0DE, name: String? = null) : AutoCloseable {
    private val exe = File(nativeDir, "animetarget").path
    /**
     * With a name, bash's exec -a sets argv[0], so the process lists under that name. Here $0, $1
     * and $2 are exe, name and initial.
     */
    private val proc = (if (name == null) ProcessBuilder(exe, "$initial")
        else ProcessBuilder("bash", "-c", "exec -a \"$1\" \"$0\" $2", exe, name, "$initial")).start()
    private val out = proc.inputStream.bufferedReader()
    /**
     * The target's first line is "<pid> <hex address>".
     */
    private val first = out.readLine().split(' ')
    val pid: Int = first[0].toInt()
    val addr: Long = first[1].toLong(16)

    /** Sends a command (`set <n>`, `inc`, `get`) and returns the value the target holds after it. */
    fun send(cmd: String): Int {
        proc.outputStream.write("$cmd\n".toByteArray()); proc.outputStream.flush()
        // Replies read "OK <n>"; the prefix is stripped before parsing.
        return out.readLine().removePrefix("OK ").trim().toInt()
    }

    /**
     * waitFor ensures the pid is dead when close returns, which tests use to get a dead pid.
     */
    override fun close() { proc.destroy(); proc.waitFor() }
}
