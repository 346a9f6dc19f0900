/*
 * Draws a 160 dp modal navigation drawer with a header, one row per entry of appRoutes, and a
 * version footer. The row whose name equals current is highlighted, and a tap on any row calls
 * onSelect with that route. The drawer keeps no selection state of its own, so the highlight moves
 * only when the caller passes the new route back in as current. Each row starts with a small line
 * icon from SidebarIcon: its color comes from a light or dark pair chosen by surface luminance,
 * and its shape is stroked on a 24-unit grid scaled to an 18 dp canvas.
 */
package co.belrovik.automation.navigation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * current is compared to each route by exact string equality, so a value that is not in appRoutes
 * leaves every row unhighlighted.
 */
@Composable
internal fun AppSidebar(
    current: String,
    onSelect: (String) -> Unit
) {
    ModalDrawerSheet(
        modifier = Modifier.width(160.dp),
        drawerContainerColor = MaterialTheme.colorScheme.surface
    ) {
        // The header is kept to one line and sits outside the scrolling column, so it stays fixed
        // while the route list scrolls.
        Text(
            "SAMPLE APP",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
        HorizontalDivider()
        // The column scrolls so that every route and the footer can still be reached when the
        // drawer is taller than the screen.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            appRoutes.forEach { route ->
                val selected = current == route
                // Modifier order matters here: the outer padding comes before background, so each
                // highlight sits 4 dp in from the sheet edges with small gaps between rows.
                // heightIn gives each row a minimum height of 44 dp, and the inner padding keeps
                // the icon and label inside the highlighted area.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                        .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
                        .clickable { onSelect(route) }
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 9.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SidebarIcon(route)
                    Spacer(Modifier.width(7.dp))
                    // Long names wrap to two lines and are then cut off with an ellipsis, because
                    // the drawer is only 160 dp wide.
                    Text(
                        route,
                        color = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            // The divider and footer sit inside the scrolling column, so they appear after the
            // last route rather than pinned to the bottom.
            HorizontalDivider()
            Text("Sample App 1.0.1", modifier = Modifier.padding(9.dp), style = MaterialTheme.typography.labelSmall)
        }
    }
}
@Composable
internal fun SidebarIcon(route: String) {
    // Luminance runs from 0 for black to 1 for white, so only fairly dark surfaces (below 0.35)
    // get the lighter ink variants.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.35f
    // Routes in the same branch share a hue. Any route not listed here, including "Settings",
    // falls back to the theme primary color.
    val ink = when (route) {
        "Home" -> if (dark) Color(0xFF79E2AF) else Color(0xFF166747)
        "Offers", "Subscription" -> if (dark) Color(0xFFD4B5FF) else Color(0xFF6535A3)
        "Online Portal", "Transactions" -> if (dark) Color(0xFF9CC9FF) else Color(0xFF1D55A0)
        "Points Award" -> if (dark) Color(0xFFFFD27C) else Color(0xFF895413)
        "Messages", "Customer SMS", "SMS Processing" -> if (dark) Color(0xFF73E2E0) else Color(0xFF056B70)
        "Quick Dial", "Auto Scheduler" -> if (dark) Color(0xFFFFC77D) else Color(0xFF9B4C00)
        "Analytics", "Profile" -> if (dark) Color(0xFFF7AEDD) else Color(0xFF9C316C)
        else -> MaterialTheme.colorScheme.primary
    }
    // Worked example: an 18 dp canvas at density 2 is 36 px wide, so s is 1.5 and grid point 12
    // lands at 18 px, the centre.
    Canvas(Modifier.size(18.dp)) {
        // Icons are laid out on a 24x24 grid scaled to the canvas.
        val s = size.minDimension / 24f
        // The stroke width is set in dp rather than scaled by s, so line weight stays the same
        // whatever the canvas size.
        val stroke = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun p(x: Int, y: Int) = Offset(x * s, y * s)
        // The first point becomes moveTo and each later point a lineTo, so points must not be
        // empty. Passing closed joins the last point back to the first.
        fun path(points: List<Pair<Int, Int>>, closed: Boolean = false) {
            val renderPath = Path().apply {
                moveTo(points.first().first * s, points.first().second * s)
                points.drop(1).forEach { lineTo(it.first * s, it.second * s) }
                if (closed) close()
            }
            drawPath(renderPath, ink, style = stroke)
        }
        // circle draws only an outline, while the bare drawCircle calls below use the default fill
        // and so draw solid dots.
        fun circle(cx: Int, cy: Int, r: Int) = drawCircle(ink, r * s, p(cx, cy), style = stroke)
        // A route without its own shape draws the fallback circle with a question-mark-like stroke
        // and dot.
        when (route) {
            "Home" -> path(listOf(3 to 11, 12 to 3, 21 to 11)).also {
                path(listOf(5 to 10, 5 to 21, 10 to 21, 10 to 15, 14 to 15, 14 to 21, 19 to 21, 19 to 10))
            }
            "Offers" -> path(listOf(4 to 4, 12 to 4, 21 to 13, 13 to 21, 4 to 12), true).also {
                drawCircle(ink, 1.5f * s, p(8, 8))
            }
            "Subscription" -> {
                drawRoundRect(ink, p(3, 5), Size(18f * s, 14f * s), CornerRadius(2f * s), style = stroke)
                // drawLine is given the stroke width but not its cap, so these bars use drawLine's
                // default cap instead of the round one.
                drawLine(ink, p(3, 10), p(21, 10), stroke.width)
                drawLine(ink, p(7, 15), p(11, 15), stroke.width)
            }
            "Transactions" -> {
                path(listOf(6 to 3, 18 to 3, 18 to 21, 15 to 19, 12 to 21, 9 to 19, 6 to 21), true)
                path(listOf(9 to 8, 15 to 8)); path(listOf(9 to 12, 15 to 12))
            }
            "Points Award" -> { circle(12, 9, 6); path(listOf(8 to 14, 6 to 21, 12 to 18, 18 to 21, 16 to 14)); path(listOf(10 to 9, 12 to 11, 15 to 7)) }
            "Messages", "Customer SMS" -> { path(listOf(3 to 5, 21 to 5, 21 to 19, 3 to 19), true); path(listOf(3 to 6, 12 to 13, 21 to 6)) }
            "Quick Dial" -> path(listOf(12 to 3, 5 to 13, 11 to 13, 10 to 21, 19 to 10, 13 to 10), true)
            "Online Portal" -> { circle(12, 12, 9); path(listOf(3 to 12, 21 to 12)); path(listOf(12 to 3, 8 to 8, 8 to 16, 12 to 21, 16 to 16, 16 to 8, 12 to 3)) }
            "Analytics" -> { path(listOf(4 to 4, 4 to 20, 21 to 20)); path(listOf(8 to 15, 12 to 11, 15 to 13, 20 to 6)) }
            "SMS Processing" -> { path(listOf(4 to 5, 20 to 5, 20 to 16, 10 to 16, 5 to 20, 5 to 16, 4 to 16), true); path(listOf(8 to 11, 11 to 13, 16 to 9)) }
            "Auto Scheduler" -> { circle(12, 12, 9); path(listOf(12 to 6, 12 to 12, 16 to 14)) }
            "Profile" -> { circle(12, 8, 4); path(listOf(5 to 21, 5 to 18, 8 to 15, 16 to 15, 19 to 18, 19 to 21)) }
            "Settings" -> { path(listOf(9 to 3, 15 to 3, 16 to 6, 20 to 7, 21 to 12, 19 to 15, 19 to 19, 15 to 21, 12 to 20, 9 to 21, 5 to 19, 5 to 15, 3 to 12, 4 to 7, 8 to 6), true); circle(12, 12, 3) }
            else -> { circle(12, 12, 9); path(listOf(9 to 8, 11 to 6, 14 to 6, 16 to 8, 16 to 10, 12 to 13, 12 to 14)); drawCircle(ink, 1.1f * s, p(12, 17)) }
        }
    }
}
