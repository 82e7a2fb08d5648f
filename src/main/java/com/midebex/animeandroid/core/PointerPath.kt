package com.midebex.animeandroid.core

/**
 * A resolved pointer chain bound to a specific app.
 *  - [anchor]  textual anchor of the base: "m:<module>+0x<off>" for module bases, anything else is a heap base
 *  - [offsets] dereference offsets in order from the base to the final address
 *  - [targetAddr] the last address observed
 *  - [type]/[ptrSize] the type at the target and the pointer width used to walk
 *  - [display] a human-readable form
 */
data class PointerPath(
    val id: Long,
    val packageName: String,
    val appLabel: String,
    val anchor: String,
    val offsets: List<Long>,
    val targetAddr: Long = 0L,
    val type: ValueType = ValueType.DWORD,
    val ptrSize: Int = 8,
    val name: String = "",
    val frozen: Boolean = false,
    val freezeValue: String = "",
    val note: String = "",
    val timestamp: Long = System.currentTimeMillis()
) {
    val display: String
        get() = buildString {
            append(anchor)
            // Offsets are printed in lowercase hex, so offsets [16, 8] append " → +0x10 → +0x8"
            // after the anchor.
            for (off in offsets) append(" → +0x").append(off.toString(16))
        }

    /** Module name extracted from the anchor, or "heap" for non-module bases. */
    val moduleName: String
        get() = if (anchor.startsWith("m:")) {
            val body = anchor.substring(2)
            // For "m:libx.so+0x1a0" this yields "libx.so"; an anchor with no '+' yields the whole
            // body.
            body.substringBefore('+')
        } else "heap"

    /** Default name used when the user hasn't named it. */
    val defaultName: String
        get() = "$moduleName · ${offsets.size} hop${if (offsets.size == 1) "" else "s"}"

    val title: String
        get() = name.ifBlank { defaultName }

    /** Key built from the package, the anchor and the full offsets. */
    val chainKey: String
        get() = "$packageName|$anchor|${offsets.joinToString(",")}"

    val isStatic: Boolean
        get() = anchor.startsWith("m:")

    companion object {
        // Millisecond time times 1000 plus a random 0–999 suffix, so ids made in the same
        // millisecond differ only by chance; the product stays well inside Long range.
        fun newId(): Long = System.currentTimeMillis() * 1000 + (0..999).random()
    }
}
