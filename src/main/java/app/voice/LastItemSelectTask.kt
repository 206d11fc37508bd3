/*
 * Animates a lazy list to the last session's index, size minus one, suspending until the scroll
 * finishes.
 */
package app.voice

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

suspend fun lastItemSelectTask(listState: LazyListState, sessions: State<List<*>>) {
        // 列表非空时滚动到最后一项
        if (sessions.value.isNotEmpty()) listState.animateScrollToItem(sessions.value.size - 1)
}
