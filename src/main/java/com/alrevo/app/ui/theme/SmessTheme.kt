/*
 * Wraps composable content in a Material 3 theme that always uses the fixed light color scheme
 * below, whatever the system setting.
 */
package com.alrevo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1B5E3B),
    onPrimary = Color.White,
    secondary = Color(0xFFC4A35A),
    onSecondary = Color(0xFF1A1A1A),
    background = Color(0xFFFAFAF7),
    onBackground = Color(0xFF1A1A1A),
    surface = Color.White,
    onSurface = Color(0xFF1A1A1A),
    surfaceVariant = Color(0xFFF0F0EB),
    onSurfaceVariant = Color(0xFF3D3D3D),
    error = Color(0xFFB3261E),
    outline = Color(0xFFBDBDB5),
)

@Composable
fun SmessTheme(content: @Composable () -> Unit) {
    // Composables inside content read these colors through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = LightColors, content = content)
}
