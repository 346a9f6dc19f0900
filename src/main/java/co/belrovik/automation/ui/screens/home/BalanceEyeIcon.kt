/*
 * Draws an eye glyph in the theme's primary colour on a fixed 24dp canvas, adding a diagonal slash
 * when visible is false. Every coordinate is written on a 24-unit grid and scaled to the real
 * canvas size, so the shape keeps its proportions at any density.
 */
package co.belrovik.automation.ui.screens.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun BalanceEyeIcon(visible: Boolean) {
    val tint = MaterialTheme.colorScheme.primary
    Canvas(Modifier.size(24.dp)) {
        // One grid unit in pixels on each axis; at density 2 the canvas is 48px, so w = 2 and the
        // grid centre (12, 12) lands at (24, 24).
        val w = size.width / 24f
        val h = size.height / 24f

        val outline = Path().apply {
            moveTo(2 * w, 12 * h)
            // The upper lid runs from the left corner (2, 12) to the right corner (22, 12), pulled
            // up toward y = 4; the next curve mirrors it back down toward y = 20.
            cubicTo(7 * w, 4 * h, 17 * w, 4 * h, 22 * w, 12 * h)
            cubicTo(17 * w, 20 * h, 7 * w, 20 * h, 2 * w, 12 * h)
            close()
        }
        drawPath(outline, tint, style = Stroke(width = 2.dp.toPx()))
        drawCircle(
            color = tint,
            radius = 3 * w,
            center = Offset(12 * w, 12 * h),
            style = Stroke(width = 2.dp.toPx()),
        )
        // The slash runs from bottom-left to top-right and is drawn only in the hidden state.
        if (!visible) {
            drawLine(tint, Offset(3 * w, 21 * h), Offset(21 * w, 3 * h), strokeWidth = 2.5f.dp.toPx())
        }
    }
}
