/*
 * Displays the console entry at index i of runner.console as monospaced text. Its colour and
 * weight come from its LuaLine subtype: Toast is cyan and bold, Error uses the danger colour and
 * is bold, and anything else is muted.
 */
package com.midebex.animeandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.midebex.animeandroid.core.LuaLine
import com.midebex.animeandroid.core.LuaRunner

internal class RunningScriptLine(private val runner: LuaRunner) {
    @Composable
    fun LazyItemScope.Item(i: Int) {
        val l = runner.console[i]
        // Any entry that is neither Toast nor Error must be a LuaLine.Log, otherwise the cast
        // throws.
        val txt = when (l) {
            is LuaLine.Toast -> l.text
            is LuaLine.Error -> l.text
            else -> (l as LuaLine.Log).text
        }
        val color = when (l) {
            is LuaLine.Toast -> AnimeCyan
            is LuaLine.Error -> Danger
            else -> TextMuted
        }
        Text(
            txt,
            color = color,
            fontSize = 9.5.sp,
            fontWeight = if (l is LuaLine.Toast || l is LuaLine.Error) FontWeight.Bold else FontWeight.Normal,
            fontFamily = Mono,
        )
    }
}
