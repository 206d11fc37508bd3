package app.api

/** An order from POST /api/orders: payContent is the WeChat codeUrl or another provider's payUrl. */
data class PaymentInfo(
    val orderId: String,
    val outTradeNo: String,
    val provider: String,
    val payContent: String,
    val amount: Double
)
