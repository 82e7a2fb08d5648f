/*
 * Records one saved address in an app's memory, with its value type, note and freeze settings.
 */
package com.midebex.animeandroid.core

data class SavedEntry(
    val packageName: String,
    val appLabel: String,
    val addr: Long,
    val type: ValueType,
    val note: String = "",
    val frozen: Boolean = false,
    val freezeValue: String = "",
) {
    val key: String get() = "$packageName:$addr"
}
