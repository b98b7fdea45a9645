/*
 * Supplies the Material 3 theme, choosing a green-accented dark or light color scheme from the
 * system dark mode setting.
 */
package com.b3.integrity.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Green = Color(0xFF1FB57A)
private val GreenDark = Color(0xFF0E6B49)
private val DarkColors = darkColorScheme(
    primary = Green, onPrimary = Color(0xFF06231A),
    secondary = Green,
    background = Color(0xFF0E1512), onBackground = Color(0xFFE3EAE6),
    surface = Color(0xFF141C19), onSurface = Color(0xFFE3EAE6),
    surfaceVariant = Color(0xFF1C2622)
)
/**
 * The light scheme overrides only primary and secondary, so every other role keeps the Material 3
 * light defaults.
 */
private val LightColors = lightColorScheme(primary = GreenDark, secondary = GreenDark)

@Composable
fun B3Theme(content: @Composable () -> Unit) {
    // Checked on each composition, so the chosen scheme follows the current system setting.
    val dark = isSystemInDarkTheme()
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
