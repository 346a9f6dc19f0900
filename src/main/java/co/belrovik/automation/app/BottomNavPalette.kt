/*
 * Pairs two Compose colors, ink and pill, in one immutable value with equality.
 */
package co.belrovik.automation.app

import androidx.compose.ui.graphics.Color

internal data class BottomNavPalette(val ink: Color, val pill: Color)
