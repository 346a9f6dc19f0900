/*
 * Suspends while the drawer animates closed, so it must run in a coroutine.
 */
package co.belrovik.automation.app

import androidx.compose.material3.DrawerState

suspend fun closeDrawerFromMenu(drawer: DrawerState) {
  drawer.close()
}
