/*
 * Sorts transactions newest first by comparing b's createdAt against a's. For example, createdAt
 * 200 sorts before 100.
 */
package co.belrovik.automation.engine.portal

import co.belrovik.automation.engine.execution.Transaction
import kotlin.comparisons.compareValues

class SnapshotComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
            return compareValues((b as Transaction).createdAt, (a as Transaction).createdAt)
        }
}
