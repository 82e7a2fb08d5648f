/*
 * Keeps settings, game-HUD bubble state, the last target and the last search choices in a private
 * SharedPreferences file. Each getter reads the stored value and each setter writes it with
 * apply(). Saved addresses are stored as one JSON array string under "saved": loadSaved parses it
 * into SavedEntry objects, and saveSaved rebuilds the whole string from a list. Callers therefore
 * load the list, change it, then save it back.
 */
package com.midebex.animeandroid.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Lightweight prefs + a saved-addresses store (JSON in SharedPreferences). */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("anime_android", Context.MODE_PRIVATE)

    var regionMode: Int get() = sp.getInt("regionMode", 0)
        set(v) { sp.edit().putInt("regionMode", v).apply() }
    var maxHits: Int get() = sp.getInt("maxHits", 1_200_000)
        set(v) { sp.edit().putInt("maxHits", v).apply() }
    var freezeInterval: Int get() = sp.getInt("freezeInterval", 100)
        set(v) { sp.edit().putInt("freezeInterval", v).apply() }
    var overlayEnabled: Boolean get() = sp.getBoolean("overlay", false)
        set(v) { sp.edit().putBoolean("overlay", v).apply() }
    /** Game-HUD bubble opacity, 25–100 %. */
    var bubbleOpacity: Int get() = sp.getInt("bubbleOpacity", 80).coerceIn(25, 100)
        set(v) { sp.edit().putInt("bubbleOpacity", v.coerceIn(25, 100)).apply() }
    /** Saved game-HUD position as a fraction of the screen. */
    var bubbleFracX: Float get() = sp.getFloat("bubbleFracX", 0f).coerceIn(0f, 1f)
        set(v) { sp.edit().putFloat("bubbleFracX", v.coerceIn(0f, 1f)).apply() }
    /**
     * Like bubbleFracX, the value is clamped on read as well as on write, so a stored 1.4 reads
     * back as 1.0.
     */
    var bubbleFracY: Float get() = sp.getFloat("bubbleFracY", 0.33f).coerceIn(0f, 1f)
        set(v) { sp.edit().putFloat("bubbleFracY", v.coerceIn(0f, 1f)).apply() }
    /**
     * -1 means no pid has been stored yet.
     */
    var lastTargetPid: Int get() = sp.getInt("lastTargetPid", -1)
        set(v) { sp.edit().putInt("lastTargetPid", v).apply() }
    var lastTargetPackage: String?
        get() = sp.getString("lastTargetPackage", null)
        set(v) { sp.edit().putString("lastTargetPackage", v).apply() }
    var lastTypeId: Int get() = sp.getInt("lastTypeId", ValueType.DWORD.id)
        set(v) { sp.edit().putInt("lastTypeId", v).apply() }
    var lastModeId: Int get() = sp.getInt("lastModeId", SearchMode.EXACT.id)
        set(v) { sp.edit().putInt("lastModeId", v).apply() }
    /**
     * The elvis fallback covers a null from getString, so parsing always gets at least "[]", which
     * yields an empty list.
     */
    var savedJson: String get() = sp.getString("saved", "[]") ?: "[]"
        set(v) { sp.edit().putString("saved", v).apply() }

    fun loadSaved(): MutableList<SavedEntry> {
        val out = mutableListOf<SavedEntry>()
        // A malformed string or a non-object element throws; the catch swallows it, and the
        // entries parsed before the failure are still returned.
        try {
            val arr = JSONArray(savedJson)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Missing keys fall back to "" for strings, 0 for addr, DWORD for type and false
                // for frozen.
                out.add(
                    SavedEntry(
                        packageName = o.optString("pkg"),
                        appLabel = o.optString("label"),
                        addr = o.optLong("addr"),
                        type = ValueType.of(o.optInt("type", ValueType.DWORD.id)),
                        note = o.optString("note"),
                        frozen = o.optBoolean("frozen", false),
                        freezeValue = o.optString("fvalue"),
                    )
                )
            }
        } catch (_: Exception) {}
        return out
    }

    fun saveSaved(list: List<SavedEntry>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                // These keys must match the names that loadSaved reads.
                put("pkg", it.packageName); put("label", it.appLabel); put("addr", it.addr)
                put("type", it.type.id); put("note", it.note)
                put("frozen", it.frozen); put("fvalue", it.freezeValue)
            })
        }
        // Overwrites the entire stored array with the given list.
        savedJson = arr.toString()
    }
}
