/*
 * Fills a direct 4096-byte buffer with one repeated little-endian int and keeps it referenced
 * while the activity lives. It also reports the process and user ids in the log and in a
 * full-screen TextView.
 */
package com.midebex.animeandroid.probe

import android.app.Activity
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.widget.TextView
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ProbeActivity : Activity() {
    companion object { const val MARKER = 0x1337C0DE; const val TAG = "AnimeProbe" }
    private var marker: ByteBuffer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Direct 4 KiB buffer filled with the marker value, held until onDestroy.
        val buf = ByteBuffer.allocateDirect(4096).order(ByteOrder.LITTLE_ENDIAN)
        // Offsets 0, 4, ..., 4092 cover all 4096 bytes, and absolute puts leave the buffer
        // position at zero.
        for (i in 0 until 1024) buf.putInt(i * 4, MARKER)
        marker = buf
        Log.i(TAG, "probe alive pid=${Process.myPid()} uid=${Process.myUid()}")
        val v = TextView(this).apply {
            text = "PROBE\npid=${Process.myPid()}\nuid=${Process.myUid()}\nmarker=0x1337C0DE"
            textSize = 22f
        }
        setContentView(v)
    }

    override fun onDestroy() { marker = null; super.onDestroy() }
}
