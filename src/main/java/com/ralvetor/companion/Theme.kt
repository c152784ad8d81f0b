/*
 * Defines a purple palette and builds light and dark Material 3 color schemes from it.
 * CompanionTheme picks one by the system dark-mode setting and wraps the given content in
 * MaterialTheme.
 */
package com.ralvetor.companion

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * ARGB hex with full alpha; these are public, so other composables can use them directly.
 */
val Purple = Color(0xFF4C1D95)
val PurpleLight = Color(0xFF7C3AED)
val PurpleSoft = Color(0xFFEDE9FE)
val Ink = Color(0xFF1F1147)

private val LightColors = lightColorScheme(
    primary = Purple,
    onPrimary = Color.White,
    primaryContainer = PurpleSoft,
    onPrimaryContainer = Ink,
    secondary = PurpleLight,
    background = Color(0xFFFCFBFF),
    surface = Color.White,
    onSurface = Ink,
)

/**
 * Swaps roles for dark mode, with the lighter purple as primary and the deep one as container;
 * secondary and onPrimaryContainer keep Material defaults.
 */
private val DarkColors = darkColorScheme(
    primary = PurpleLight,
    onPrimary = Color.White,
    primaryContainer = Purple,
    background = Color(0xFF130B2B),
    surface = Color(0xFF1C1340),
    onSurface = Color(0xFFEDE9FE),
)

@Composable
fun CompanionTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}
