/*
 * Runs one coin conversion through the repository and writes the outcome into Compose states: on
 * success the new figures, a cleared input and a message; on failure the error text or a fixed
 * fallback.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.member.MemberRepository

internal class ExchangeCoinsAction(
    private val repository: MemberRepository,
    private val amount: Double,
    private val onMessage: (String) -> Unit,
    private val coinsState: MutableState<Double>,
    private val rateState: MutableState<Double>,
    private val inputState: MutableState<String>,
    private val loadingState: MutableState<Boolean>
) {
    suspend fun run() {
        val result = repository.convert(amount)
        result.onSuccess { state ->
            coinsState.value = state.balance
            rateState.value = state.beeCoins
            inputState.value = ""
            onMessage("兑换成功：蜂币 +${formatPrice(amount)}")
        }.onFailure { error ->
            onMessage(error.message ?: "兑换失败")
        }
        // Runs after both branches, so loading ends whichever way the Result went.
        loadingState.value = false
    }
}
