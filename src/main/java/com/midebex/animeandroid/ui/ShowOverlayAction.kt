package com.midebex.animeandroid.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import com.midebex.animeandroid.overlay.BubbleService

private class ShowOverlayAction(private val ctx: Context, private val thisRow: RowScope) : () -> Unit {
    override fun invoke() {
        // Always bring the bubble up. If the overlay permission is still missing,
        // send the user straight to the overlay settings so they can allow it.
        BubbleService.start(ctx)
        // start() runs before this check, so it is called whether or not overlay permission is
        // granted.
        if (Settings.canDrawOverlays(ctx)) {
            Toast.makeText(ctx, "Bubble on - now open your game", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ctx, "Allow \"Display over other apps\" (Parallel Space inside a clone)", Toast.LENGTH_LONG).show()
            // runCatching drops any failure to open the settings screen, such as no activity
            // handling the intent.
            runCatching {
                // NEW_TASK is needed when ctx is not an Activity.
                ctx.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
