/*
 * Runs only inside a coroutine, since DrawerState.close suspends until the drawer settles.
 */
package co.belrovik.automation.app

import androidx.compose.material3.DrawerState

/** Closes the drawer. */
suspend fun closeDrawerOnBack(drawer: DrawerState) {
  drawer.close()
}
