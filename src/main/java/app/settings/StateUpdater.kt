/*
 * Writes string input into one state holder, filtering it first for some indexes.
 */
package app.settings

import androidx.compose.runtime.MutableState

/**
 * Acts as a (String) -> Unit callback, so one instance can be passed wherever a string callback is
 * expected.
 */
class StateUpdater(
    val state: MutableState<String>,
    val index: Int,
) : (String) -> Unit {
    override fun invoke(s: String) {
        when (index) {
            0 -> state.value = s
            1 -> state.value = s
            2 -> state.value = s
            3 -> state.value = s
            4 -> state.value = s
            5 -> state.value = s
            6 -> state.value = s
            7 -> state.value = s
            8 -> state.value = s
            9 -> state.value = s
            10 -> state.value = s
            11 -> state.value = s
            // 只保留数字和小数点，最多 6 位
            12 -> state.value = s.filter { it.isDigit() || it == '.' }.take(6)
            // Index 13 uses the same filter as 12, e.g. "12a.3456" becomes "12.3456" and then
            // "12.345". All other indexes store the input unchanged.
            13 -> state.value = s.filter { it.isDigit() || it == '.' }.take(6)
            14 -> state.value = s
            15 -> state.value = s
            16 -> state.value = s
            17 -> state.value = s
            18 -> state.value = s
            19 -> state.value = s
            20 -> state.value = s
            21 -> state.value = s
            22 -> state.value = s
            23 -> state.value = s
            else -> state.value = s
        }
    }
}
