/*
 * Shows a small circular floating action button in the primary colours with an 18dp quick-dial
 * icon. Taps are passed straight to the caller's onClick, and the button keeps no state of its
 * own.
 */
package co.belrovik.automation.ui.screens.home

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import co.belrovik.automation.R

@Composable
fun QuickDialFab(onClick: () -> Unit) {
    // Primary colours instead of the FAB's default container colours.
    val primary = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    SmallFloatingActionButton(
        onClick = onClick,
        shape = CircleShape,
        containerColor = primary,
        contentColor = onPrimary,
    ) {
        // The icon's tint comes from the button's contentColor (onPrimary), and contentDescription
        // gives screen readers a label.
        Icon(
            painterResource(R.drawable.ic_quickdial),
            contentDescription = "Quick Dial",
            modifier = Modifier.size(18.dp),
        )
    }
}
