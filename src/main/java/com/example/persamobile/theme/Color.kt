package com.example.persamobile.theme

import androidx.compose.ui.graphics.Color

// Dark "synaptic" palette shared by every screen; the translucent tints in the screens
// (0x3000DAF8, 0x3023D160, 0x30FF4646) are these cyan, green and red at low alpha.
val synapticBackground = Color(0xFF0B1017)
/**
 * Background, surface, surface variant and card border step from dark to light, so cards and
 * fields stand apart from the page.
 */
val synapticSurface = Color(0xFF131A24)
val synapticSurfaceVariant = Color(0xFF1E2836)
val synapticCardBorder = Color(0xFF253246)
val synapticCyan = Color(0xFF00DAF8)
val synapticGreen = Color(0xFF23D160)
val synapticRed = Color(0xFFFF4646)
val synapticPurple = Color(0xFFB388FF)
val synapticTextSecondary = Color(0xFF8D9AAE)
