/*
 * Draws a 22dp refresh glyph in the theme's primary color. A stroked arc leaves a gap in the
 * circle, and a small filled triangle sits at the arc's starting point to form the arrowhead.
 */
package co.belrovik.automation.ui.screens.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** A refresh loop glyph. */
@Composable
fun RefreshSymbol() {
    val c = MaterialTheme.colorScheme.primary
    Canvas(modifier = Modifier.size(22.dp)) {
        // A radius of 0.34 of the shorter side keeps the ring inside the canvas with its stroke:
        // at 22dp, r ≈ 7.5dp, and half of the 2.5dp stroke still fits.
        val r = size.minDimension * 0.34f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val stroke = Stroke(width = 2.5.dp.toPx())
        // Compose measures angles clockwise from 3 o'clock, so the arc starts at the upper right
        // and sweeps 290°, leaving a 70° gap.
        drawArc(
            color = c,
            startAngle = -60f,
            sweepAngle = 290f,
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = Size(r * 2, r * 2),
            style = stroke,
        )
        // arrowhead at the open gap
        val angle = Math.toRadians(-60.0)
        // This is the arc's start point on the circle: with r = 10, it lands at (cx + 5, cy −
        // 8.66).
        val ax = cx + kotlin.math.cos(angle).toFloat() * r
        val ay = cy + kotlin.math.sin(angle).toFloat() * r
        val head = Path().apply {
            // The triangle's base spans from 5dp left to 3dp right of that point, and its apex is
            // 7dp below it.
            moveTo(ax - 5.dp.toPx(), ay)
            lineTo(ax + 3.dp.toPx(), ay)
            lineTo(ax, ay + 7.dp.toPx())
            close()
        }
        drawPath(head, c)
    }
}
