package com.midebex.animeandroid.ui

import android.content.Context
import android.widget.Toast
import com.midebex.animeandroid.overlay.BubbleService

/**
 * Asks BubbleService to stop through the given context, then shows a short "Bubble stopped" toast
 * each time it is invoked.
 */
private class StopBubbleAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        BubbleService.stop(ctx)
        Toast.makeText(ctx, "Bubble stopped", Toast.LENGTH_SHORT).show()
    }
}
