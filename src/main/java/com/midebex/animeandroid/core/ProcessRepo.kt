package com.midebex.animeandroid.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

/**
 * Label and icon caches are keyed by base package and kept for the repo's lifetime, so each
 * package is resolved once across loads.
 */
class ProcessRepo(private val ctx: Context, private val engine: MemoryEngine) {

    /**
     * getOrPut treats a stored null as absent, so an icon that failed to load is tried again on
     * every load.
     */
    private val iconCache = HashMap<String, ImageBitmap?>()
    private val labelCache = HashMap<String, String>()

    /** Lists running processes except our own, resolved to app labels and icons where possible. */
    fun load(includeSystem: Boolean): List<ProcInfo> {
        val raw = engine.listProcesses()
        val pm = ctx.packageManager
        // Our own process is left out of the list.
        val self = android.os.Process.myPid()
        val rootless = engine.rootless
        val list = ArrayList<ProcInfo>(raw.size)
        for (p in raw) {
            if (p.pid == self) continue
            // "com.foo:remote" resolves to package "com.foo"; a name without ':' is used whole.
            val base = p.name.substringBefore(':')
            // Only an unknown package is caught here; any other exception from the lookup
            // propagates.
            val app = try { pm.getApplicationInfo(base, 0) } catch (e: PackageManager.NameNotFoundException) { null }
            if (app == null) {
                // No matching package: rootless always keeps it as a non-system entry;
                // root shows it only with system processes, marked system below the first app uid.
                if (rootless) {
                    list += ProcInfo(p.pid, p.uid, p.name, null, p.name, null, system = false)
                } else if (includeSystem) {
                    list += ProcInfo(p.pid, p.uid, p.name, null, p.name, null, system = p.uid < android.os.Process.FIRST_APPLICATION_UID)
                }
                continue
            }
            // Rootless never classifies a resolved app as system.
            val system = !rootless && (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            if (!includeSystem && system) continue
            val label = labelCache.getOrPut(base) {
                // If the label lookup fails, the base package name is cached as the label instead.
                runCatching { pm.getApplicationLabel(app).toString() }.getOrDefault(base)
            }
            val icon = iconCache.getOrPut(base) {
                runCatching {
                    pm.getApplicationIcon(app).toBitmap(144, 144).asImageBitmap()
                }.getOrNull()
            }
            list += ProcInfo(p.pid, p.uid, p.name, base, label, icon, system)
        }
        // Non-system first; in rootless mode virtual-space hosts after other apps;
        // then resolved packages before unresolved processes; then by label.
        return list.sortedWith(
            compareBy<ProcInfo> { it.system }
                .thenBy { rootless && it.packageName in VIRTUAL_HOSTS }
                .thenByDescending { it.packageName != null }
                .thenBy { it.label.lowercase() }
        )
    }

    companion object {
        /**
         * Only read in rootless mode, where it moves these packages after other apps.
         */
        val VIRTUAL_HOSTS = setOf(
            "com.lbe.parallel.intl",
            "com.lbe.parallel",
            "com.parallel.space.lite",
            "com.ludashi.dualspace",
            "com.ludashi.dualspace64",
            "com.vphone.launcher",
            "com.virtual.space",
        )
    }
}
