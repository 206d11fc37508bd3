/*
 * Creates a payment order through the plugin's memory engine, opens the returned pay content as a
 * view intent, then polls the order status until it is paid, failed or the attempts run out. All
 * user feedback goes through onMessage2, and loadingState is set to false on each exit path, but
 * on the success path only after polling has ended.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.member.KeyInfo
import app.plugin.PluginManager
import kotlinx.coroutines.delay

class PaymentLaunchCoroutine(
    private val paymentProvider: PluginManager?,
    private val onMessage2: (String) -> Unit,
    private val loadingState: MutableState<Boolean>,
    private val channelState: MutableState<Any>,
    private val amountState: MutableState<String>,
    private val context: Context,
    private val onSuccess2: () -> Unit,
    private val resultState: MutableState<Boolean>,
) {
    suspend fun execute() {
                    val engine = paymentProvider?.memoryEngine
                    if (engine == null) {
                        loadingState.value = false
                        onMessage2("支付组件未就绪")
                        return
                    }
                    // channelState must hold a KeyInfo; any other value makes the cast throw,
                    // which leaves execute before loadingState is cleared.
                    val payResult = engine.createOrder((channelState.value as KeyInfo).key, amountState.value)
                    payResult.onSuccess { info ->
                        if (info.payContent.isBlank()) {
                            onMessage2("支付参数为空，请检查平台支付配置")
                        } else {
                            runCatching {
                                // FLAG_ACTIVITY_NEW_TASK lets the launch work from a Context that
                                // is not an Activity; any exception from startActivity, such as no
                                // app handling the URI, is caught by runCatching.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.payContent)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }.onFailure {
                                onMessage2("无法打开支付页，请检查是否安装对应 App")
                            }.onSuccess {
                                onMessage2(if (info.provider == "wechat") "已唤起微信，请完成支付" else "已打开支付宝，请完成支付")
                            }
                            // Poll the order status every 3 seconds, up to 100 times, until the
                            // platform reports the order paid or failed
                            for (attempt in 0 until 100) {
                                // At 3000 ms per wait and 100 attempts, polling lasts at most
                                // about 300 seconds; a failed status query yields null and moves
                                // on to the next attempt, and running out of attempts ends without
                                // any message.
                                delay(3000)
                                val status = engine.getOrderStatus(info.orderId).getOrNull()
                                if (status == "paid") {
                                    // resultState is set to false only when the order is reported
                                    // paid, and only then does onSuccess2 run.
                                    resultState.value = false
                                    onMessage2("支付成功，订阅已到账")
                                    onSuccess2()
                                    break
                                } else if (status == "failed") {
                                    onMessage2("支付失败或已关闭")
                                    break
                                }
                            }
                        }
                    }
                    payResult.onFailure {
                        onMessage2(
                            when {
                                // A null message gets a generic order failure text, a message
                                // containing the not-configured phrase becomes a
                                // channel-not-enabled text, and any other message is shown
                                // unchanged.
                                it.message == null -> "下单失败"
                                it.message!!.contains("尚未配置") -> "平台尚未开通该支付渠道"
                                else -> it.message!!
                            },
                        )
                    }
                    loadingState.value = false
                }
}
