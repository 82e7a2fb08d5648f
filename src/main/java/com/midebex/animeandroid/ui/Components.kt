package com.midebex.animeandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared building blocks of the screens, in Theme.kt's palette and shapes.

@Composable
fun AnimeBackground(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(BgTop, BgDeep, BgBottom))), content = content)
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, accent: Color = AnimePink, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(SurfaceDark.copy(alpha = 0.88f))
            .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(20.dp))
            .padding(14.dp),
        content = content,
    )
}

@Composable
fun GradientTitle(text: String, fontSize: TextUnit) {
    Text(
        text,
        style = TextStyle(brush = Brush.horizontalGradient(listOf(AnimePink, AnimeViolet, AnimeCyan))),
        fontSize = fontSize, fontWeight = FontWeight.Black, letterSpacing = 1.sp,
    )
}

@Composable
fun SectionLabel(text: String) {
    Text(text.uppercase(), color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
}

@Composable
fun FieldLabel(text: String) {
    Text(text, color = TextMain, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun Dot(color: Color, size: Dp = 7.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

@Composable
fun AnimeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) AnimePink.copy(alpha = 0.2f) else SurfaceHi.copy(alpha = 0.7f))
            .border(1.dp, if (selected) AnimePink else BorderSoft, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(label, color = if (selected) TextMain else TextMuted, fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}

/** Filled gradient button; dimmed and inert when not [enabled]. */
@Composable
fun AnimeButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector? = null, onClick: () -> Unit) {
    ButtonBody(text, modifier, enabled, icon, onClick,
        Modifier.background(Brush.horizontalGradient(listOf(AnimePink, AnimeViolet)), alpha = if (enabled) 1f else 0.35f),
        if (enabled) Color.White else TextMuted)
}

/** Outlined button; dimmed and inert when not [enabled]. */
@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector? = null, onClick: () -> Unit) {
    ButtonBody(text, modifier, enabled, icon, onClick,
        Modifier.background(SurfaceHi.copy(alpha = 0.6f)).border(1.dp, BorderSoft, RoundedCornerShape(14.dp)),
        if (enabled) TextMain else TextDim)
}

@Composable
private fun ButtonBody(text: String, modifier: Modifier, enabled: Boolean, icon: ImageVector?, onClick: () -> Unit, look: Modifier, color: Color) {
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .then(look)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(15.dp), tint = color)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
fun AnimeField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, singleLine: Boolean = true) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier,
        label = { Text(label, fontSize = 11.sp) }, singleLine = singleLine,
        textStyle = TextStyle(color = TextMain, fontSize = 13.sp, fontFamily = Mono),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = AnimePink, unfocusedBorderColor = BorderSoft, cursorColor = AnimePink,
            focusedLabelColor = AnimePink, unfocusedLabelColor = TextMuted,
        ),
    )
}

@Composable
fun EmptyState(title: String, text: String, icon: ImageVector) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(36.dp), tint = AnimeViolet)
        Spacer(Modifier.height(10.dp))
        Text(title, color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(text, color = TextMuted, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

/** An app's icon, or a plain glyph when there is none. */
@Composable
fun AppIcon(bitmap: ImageBitmap?, size: Dp, contentDescription: String?) {
    val shape = RoundedCornerShape(size / 4)
    if (bitmap != null) {
        Image(bitmap, contentDescription, Modifier.size(size).clip(shape))
    } else {
        Box(Modifier.size(size).clip(shape).background(SurfaceSoft), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Android, contentDescription, Modifier.size(size / 2), tint = TextDim)
        }
    }
}

/** An address as 0x and at least eight upper-case hex digits. */
fun formatAddr(addr: Long): String = "0x" + addr.toString(16).uppercase().padStart(8, '0')

@Composable
fun RefreshGlyph() { Icon(Icons.Rounded.Refresh, "Refresh", Modifier.size(20.dp), tint = TextMuted) }

@Composable
fun ResetGlyph() { Icon(Icons.Rounded.RestartAlt, "Reset", Modifier.size(20.dp), tint = TextMuted) }
