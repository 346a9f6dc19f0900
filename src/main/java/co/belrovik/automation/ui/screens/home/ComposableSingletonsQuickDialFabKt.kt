package co.belrovik.automation.ui.screens.home

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.belrovik.automation.navigation.AppGlyph

// Phone icon shown inside the quick-dial FAB.
object `ComposableSingletons$QuickDialFabKt` {

    /**
     * onPrimary is the theme colour for content drawn on the primary colour, and 24dp is the
     * standard Material icon size.
     */
    internal val `lambda$-1754293624`: @Composable () -> Unit = {
        AppGlyph(
            "phone",
            tint = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier.size(24.dp)
        )
    }
}
