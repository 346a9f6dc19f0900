package co.belrovik.automation.ui.screens.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Shared composable content for the automation power FAB and its dialogs.
object `ComposableSingletons$AutomationPowerFabKt` {

    internal val `lambda$1275978171`: @Composable () -> Unit = {
        Text("M-PESA automation")
    }

    internal val `lambda$-152436830`: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    internal val `lambda$-1500191901`: @Composable () -> Unit = {
        Text(
            text = "New M-PESA payments won’t execute automatically until you " +
                "turn automation back on."
        )
    }

    internal val `lambda$309711684`: @Composable () -> Unit = {
        Text("Stop automation?")
    }

    internal val `lambda$-1778622679`: @Composable RowScope.() -> Unit = {
        Text(text = "Keep it on")
    }

    internal val `lambda$1841184491`: @Composable RowScope.() -> Unit = {
        Text(text = "Stop automation")
    }

    /**
     * A white power glyph: a ring with a stem.
     */
    internal val `lambda$1585560144`: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center
        ) {
            // Angles run clockwise from 3 o'clock, so the arc covers -50° to 230° and leaves an
            // 80° gap centred on -90°, the top. The arc box is inset 17% and sized 66%, and 0.17 +
            // 0.66 + 0.17 = 1 keeps the ring centred. The stem spans 7% to 47% of the height, so
            // it starts above the ring's top edge at 17% and stops short of the centre at 50%.
            Canvas(modifier = Modifier.size(27.dp)) {
                // Arc and stem share this 3dp stroke, converted to pixels, so both lines have the
                // same thickness.
                val s = 3.dp.toPx()
                // power arc — the standard ring with its gap at the top
                drawArc(
                    color = Color.White,
                    startAngle = -50f, sweepAngle = 280f, useCenter = false,
                    topLeft = Offset(size.width * 0.17f, size.height * 0.17f),
                    size = Size(size.width * 0.66f, size.height * 0.66f),
                    style = Stroke(width = s, cap = StrokeCap.Round)
                )
                // power stem through the gap
                drawLine(
                    color = Color.White,
                    start = Offset(size.width * 0.5f, size.height * 0.07f),
                    end = Offset(size.width * 0.5f, size.height * 0.47f),
                    strokeWidth = s, cap = StrokeCap.Round
                )
            }
        }
    }
}
