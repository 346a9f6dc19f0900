/*
 * Draws a small line icon, chosen by a string key, on a Compose Canvas. Each icon is drawn on a
 * 24-by-24 design grid that is scaled to the canvas size. The local helpers p and line convert
 * grid coordinates to pixels, so each icon is described in grid units.
 */
package co.belrovik.automation.navigation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun AppGlyph(kind: String, tint: Color, modifier: Modifier = Modifier.size(24.dp)) {
    Canvas(modifier) {
        // At a 48-pixel width, sx is 2, so grid point 12 lands at 24 pixels; stroke widths scale
        // by sx only.
        val sx = size.width / 24f
        val sy = size.height / 24f
        fun p(x: Float, y: Float) = Offset(x * sx, y * sy)
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
            tint, p(x1, y1), p(x2, y2), 2.1f * sx, StrokeCap.Round
        )
        // Any key other than the four handled here draws nothing and leaves the canvas empty.
        when (kind) {
            "menu" -> {
                line(4f, 6f, 20f, 6f)
                line(4f, 12f, 20f, 12f)
                line(4f, 18f, 20f, 18f)
            }
            "profile" -> {
                // The head is a ring of radius 4 centred at (12, 8), and the shoulders are a curve
                // from (4, 21) to (20, 21).
                drawCircle(tint, 4f * sx, p(12f, 8f), style = Stroke(2f * sx))
                drawPath(Path().apply {
                    moveTo(4f * sx, 21f * sy)
                    cubicTo(4f * sx, 12f * sy, 20f * sx, 12f * sy, 20f * sx, 21f * sy)
                }, tint, style = Stroke(2f * sx, cap = StrokeCap.Round))
            }
            "settings" -> {
                // Two concentric rings with four short ticks at the compass points form the gear.
                drawCircle(tint, 7.5f * sx, p(12f, 12f), style = Stroke(2f * sx))
                drawCircle(tint, 2.7f * sx, p(12f, 12f), style = Stroke(2f * sx))
                line(12f, 1f, 12f, 4f)
                line(12f, 20f, 12f, 23f)
                line(1f, 12f, 4f, 12f)
                line(20f, 12f, 23f, 12f)
            }
            "phone" -> drawPath(Path().apply {
                moveTo(5f * sx, 3f * sy)
                lineTo(9f * sx, 3f * sy)
                lineTo(11f * sx, 8f * sy)
                lineTo(8.5f * sx, 10f * sy)
                cubicTo(
                    10f * sx, 13f * sy, 12f * sx, 15f * sy,
                    15f * sx, 16f * sy
                )
                lineTo(17f * sx, 13.5f * sy)
                lineTo(22f * sx, 16f * sy)
                lineTo(22f * sx, 20f * sy)
                // The last curve returns to the starting point (5, 3), and close() seals the
                // outline.
                cubicTo(15f * sx, 25f * sy, 0f * sx, 10f * sy, 5f * sx, 3f * sy)
                close()
            }, tint, style = Stroke(2f * sx, cap = StrokeCap.Round))
        }
    }
}
