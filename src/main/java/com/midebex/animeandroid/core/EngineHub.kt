package com.midebex.animeandroid.core

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * The app's one [MemoryEngine] and [ProcessRepo], shared by every screen, and the set of frozen
 * addresses, kept true to what the engine holds.
 */
object EngineHub {
    private var engine: MemoryEngine? = null
    private var repo: ProcessRepo? = null

    /** Frozen addresses; an address is present only while the engine holds its freeze. */
    val frozen: SnapshotStateMap<Long, Boolean> = mutableStateMapOf()

    @Synchronized
    fun engine(ctx: Context): MemoryEngine =
        engine ?: MemoryEngine(ctx.applicationContext).also { engine = it }

    @Synchronized
    fun repo(ctx: Context): ProcessRepo =
        repo ?: ProcessRepo(ctx.applicationContext, engine(ctx)).also { repo = it }

    fun freeze(ctx: Context, addr: Long, type: ValueType, value: String, intervalMs: Int): Boolean =
        engine(ctx).freeze(addr, type, value, intervalMs).also { if (it) frozen[addr] = true }

    fun unfreeze(ctx: Context, addr: Long): Boolean =
        engine(ctx).unfreeze(addr).also { frozen.remove(addr) }

    fun unfreezeAll(ctx: Context) {
        engine(ctx).unfreezeAll()
        frozen.clear()
    }
}
