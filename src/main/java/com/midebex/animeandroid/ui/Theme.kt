/*
 * Defines a dark colour palette and wraps content in a Material 3 theme built from it. The
 * top-level colours and Mono are public, so code outside this file can reference them directly.
 * The colour scheme, shapes and typography are private and reach content only through AnimeTheme's
 * MaterialTheme call, where composables inside read them via MaterialTheme lookups.
 */
package com.midebex.animeandroid.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------- Palette ----------
val BgTop = Color(0xFF0D0718)
/**
 * Colours are 0xAARRGGBB literals, and every entry here uses alpha FF, so all are fully opaque.
 */
val BgDeep = Color(0xFF07040D)
val BgBottom = Color(0xFF040209)
val SurfaceDark = Color(0xFF140C21)
val SurfaceHi = Color(0xFF1E1230)
val SurfaceSoft = Color(0xFF251638)
val AnimePink = Color(0xFFFF3D9A)
val AnimeViolet = Color(0xFF9B5CFF)
val AnimeCyan = Color(0xFF4FE3FF)
val AnimeGold = Color(0xFFFFC857)
val TextMain = Color(0xFFF4EEFF)
val TextMuted = Color(0xFF9C8FB8)
val TextDim = Color(0xFF6E6285)
val BorderSoft = Color(0xFF3A2A52)
/**
 * Good and Danger are status colours; Danger is also the scheme's error colour below.
 */
val Good = Color(0xFF4BE38A)
val Danger = Color(0xFFFF5D6C)
/**
 * Monospace family exposed for callers; the typography below uses only FontFamily.Default.
 */
val Mono = FontFamily.Monospace

/**
 * Dark scheme with pink primary, violet secondary and cyan tertiary; a near-black onTertiary keeps
 * text readable on cyan, and roles not set here keep darkColorScheme's defaults.
 */
private val AnimeColors = darkColorScheme(
    primary = AnimePink,
    onPrimary = Color.White,
    primaryContainer = SurfaceHi,
    onPrimaryContainer = TextMain,
    secondary = AnimeViolet,
    onSecondary = Color.White,
    tertiary = AnimeCyan,
    onTertiary = Color(0xFF04121A),
    background = BgDeep,
    onBackground = TextMain,
    surface = SurfaceDark,
    onSurface = TextMain,
    surfaceVariant = SurfaceHi,
    onSurfaceVariant = TextMuted,
    error = Danger,
    onError = Color.White,
    outline = BorderSoft,
    outlineVariant = BorderSoft
)

/**
 * Corner radii grow from 8 dp to 30 dp across the five shape sizes.
 */
private val AnimeShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(30.dp)
)

/**
 * Only eight text styles are overridden; any other Typography slot keeps the Material 3 default.
 */
private val AnimeType = Typography(
    displaySmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Black, fontSize = 30.sp, letterSpacing = 0.5.sp),
    headlineSmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Bold, fontSize = 20.sp),
    titleLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Bold, fontSize = 18.sp),
    titleMedium = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
    bodyLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 15.sp),
    bodyMedium = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 13.sp),
    bodySmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 11.sp),
    labelSmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = 10.sp, letterSpacing = 1.sp)
)

/**
 * Wrap screen content in this so that MaterialTheme lookups resolve to the values above.
 */
@Composable
fun AnimeTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AnimeColors, shapes = AnimeShapes, typography = AnimeType, content = content)
}
