package com.midebex.animeandroid.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Per-app, private persistence for pointer paths.
 *
 * Stored as one compact JSON document (`pointers.json`) in the app's private files
 * directory; every pointer is tagged with its owning package.
 */
object PointerStore {

    private const val FILE_NAME = "pointers.json"
    private const val VERSION = 2

    private fun file(ctx: Context): File = File(ctx.filesDir, FILE_NAME)

    @Synchronized
    fun load(ctx: Context): List<PointerPath> {
        val f = file(ctx)
        if (f.exists()) {
            // Any read or parse failure, or a blank file, falls through to the legacy migration
            // below instead of throwing.
            runCatching {
                val text = f.readText()
                // This return leaves load itself, since runCatching is inline.
                if (text.isNotBlank()) return parse(text)
            }
        }
        // Migrate any pre-existing SharedPreferences pointers on first load.
        val legacy = runCatching { Prefs(ctx).loadPointers() }.getOrDefault(emptyList())
        // Writing the migrated list makes later loads read the file; an empty legacy list writes
        // nothing.
        if (legacy.isNotEmpty()) save(ctx, legacy)
        return legacy
    }

    @Synchronized
    fun save(ctx: Context, list: List<PointerPath>): Boolean {
        val f = file(ctx)
        val tmp = File(ctx.filesDir, "$FILE_NAME.tmp")
        // Returns false when writing fails; the previous file may remain.
        return runCatching {
            tmp.writeText(encode(list))
            // If the rename fails, the target is overwritten with the temp contents and the temp
            // file removed.
            if (!tmp.renameTo(f)) {
                f.writeText(tmp.readText())
                tmp.delete()
            }
        }.isSuccess
    }

    fun countFor(ctx: Context, pkg: String?): Int {
        if (pkg == null) return 0
        return load(ctx).count { it.packageName == pkg }
    }

    private fun encode(list: List<PointerPath>): String {
        val root = JSONObject()
        root.put("version", VERSION)
        val arr = JSONArray()
        for (p in list) {
            arr.put(JSONObject().apply {
                put("id", p.id)
                put("pkg", p.packageName)
                put("label", p.appLabel)
                put("anchor", p.anchor)
                val offs = JSONArray()
                for (o in p.offsets) offs.put(o)
                put("offs", offs)
                put("target", p.targetAddr)
                put("type", p.type.id)
                put("ptrsize", p.ptrSize)
                put("name", p.name)
                put("frozen", p.frozen)
                put("fvalue", p.freezeValue)
                put("note", p.note)
                put("ts", p.timestamp)
            })
        }
        root.put("pointers", arr)
        return root.toString()
    }

    private fun parse(text: String): List<PointerPath> {
        // Accept the versioned document or a bare array.
        val trimmed = text.trim()
        val arr = when {
            trimmed.startsWith("[") -> JSONArray(trimmed)
            else -> (JSONObject(trimmed).optJSONArray("pointers") ?: JSONArray())
        }
        val out = ArrayList<PointerPath>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val offs = ArrayList<Long>()
            // optLong turns a non-numeric entry into 0 rather than skipping it.
            o.optJSONArray("offs")?.let { ja -> for (j in 0 until ja.length()) offs.add(ja.optLong(j)) }
            out.add(
                PointerPath(
                    id = if (o.has("id")) o.optLong("id") else PointerPath.newId(),
                    packageName = o.optString("pkg"),
                    appLabel = o.optString("label"),
                    anchor = o.optString("anchor"),
                    offsets = offs,
                    targetAddr = o.optLong("target"),
                    type = ValueType.of(o.optInt("type", ValueType.DWORD.id)),
                    ptrSize = o.optInt("ptrsize", 8),
                    name = o.optString("name"),
                    frozen = o.optBoolean("frozen", false),
                    freezeValue = o.optString("fvalue"),
                    note = o.optString("note"),
                    timestamp = o.optLong("ts")
                )
            )
        }
        return out
    }
}
