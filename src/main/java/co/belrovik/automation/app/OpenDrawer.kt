/*
 * Suspends while the drawer animates open, so callers launch it in a coroutine.
 */
package co.belrovik.automation.app

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawer: DrawerState) {
  drawer.open()
}
