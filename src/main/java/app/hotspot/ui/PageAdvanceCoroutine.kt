package app.hotspot.ui

import androidx.compose.runtime.MutableIntState

/**
 * Moves the shared page index forward by one and stops at the last page. It never suspends.
 */
fun pageAdvance(pages: List<*>, pageIndex: MutableIntState) {
    // The bound is size minus one so the index stays a valid list position. With 5 pages an index
    // of 4 stays at 4, and an empty list never advances a non-negative index.
    if (pageIndex.intValue < pages.size - 1) {
        pageIndex.intValue = pageIndex.intValue + 1
    }
}
