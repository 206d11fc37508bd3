package app.settings

import K.d0_2
import app.member.MemberRepository

internal class ExchangeCoinsAction(
    private val repository: MemberRepository,
    private val amount: Double,
    private val onMessage: (String) -> Unit,
    private val coinsState: d0_2<Double>,
    private val rateState: d0_2<Double>,
    private val inputState: d0_2<String>,
    private val loadingState: d0_2<Boolean>
) {
    suspend fun run() {
        val result = repository.convert(amount)
        result.onSuccess { state ->
            coinsState.value = state.balance
            rateState.value = state.beeCoins
            // Input is cleared only on success, so a failed amount stays in the field.
            inputState.value = ""
            onMessage("兑换成功：蜂币 +${AppTheme.formatPrice(amount)}")
        }.onFailure { error ->
            onMessage(error.message ?: "兑换失败")
        }
        // Runs after either branch, so loading clears on success and failure alike.
        loadingState.value = false
    }
}
