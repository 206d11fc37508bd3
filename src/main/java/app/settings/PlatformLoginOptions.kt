/*
 * Adds the SMS-code and WeChat login controls under the login card's password form, and works on
 * the phone and password states that the card owns. Each button sets its own busy flag to true
 * before it launches its job in the composition's scope. Once the screen recomposes, that flag
 * disables the button. This screen never sets any of these flags back to false; they are handed to
 * the jobs instead. The code-send button also stays disabled while the countdown runs.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.api.ApiClient
import app.theme.ThemeColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The login card's other ways in, on the card's own phone field: an SMS code (SendCodeCoroutine,
 * then LoginCoroutine in code mode, after the 11-digit check of DeferredAction kind 1) and WeChat
 * (WeChatAuthAction opens the sign-in page; acmeapp://wechat comes back to MainActivity).
 */
@Composable
fun PlatformLoginOptions(
    api: ApiClient,
    phone: MutableState<String>,
    password: MutableState<String>,
    onMessage: (String) -> Unit,
    onLoggedIn: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    // Starts in code mode and is never changed here; LoginCoroutine receives it together with both
    // the code and the password states.
    val codeMode = remember { mutableStateOf(true) }
    val countdown = remember { mutableIntStateOf(0) }
    val sending = remember { mutableStateOf(false) }
    val loggingIn = remember { mutableStateOf(false) }
    val wechatLoading = remember { mutableStateOf(false) }
    // SendCodeCoroutine sets 60 after a successful send; one tick a second back to 0.
    LaunchedEffect(countdown.intValue) {
        // The effect is keyed on the count itself, so each decrement restarts it and schedules the
        // next tick. For example, 60 becomes 59 after a second, and so on down to 0, where the
        // check fails and the ticking stops.
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("验证码") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = companionTextFieldColors(),
        )
        // Enabled only when no send is in flight and the countdown is at 0; while the countdown
        // runs, the label shows the seconds left, e.g. 42s.
        val canSend = !sending.value && countdown.intValue == 0
        OptionButton(
            if (sending.value) "发送中…" else if (countdown.intValue > 0) "${countdown.intValue}s" else "获取验证码",
            canSend,
        ) {
            sending.value = true
            scope.launch { SendCodeCoroutine(api, phone, onMessage, countdown, sending).execute() }
        }
    }
    Spacer(Modifier.height(8.dp))
    OptionButton(if (loggingIn.value) "登录中…" else "验证码登录", !loggingIn.value, Modifier.fillMaxWidth()) {
        // The check counts characters only, so a 10-character entry stops here with a message,
        // while any 11 characters pass on to LoginCoroutine.
        if (phone.value.length != 11) {
            onMessage("请输入 11 位手机号")
        } else {
            loggingIn.value = true
            scope.launch { LoginCoroutine(onMessage, api, codeMode, code, loggingIn, phone, password, onLoggedIn).execute() }
        }
    }
    Spacer(Modifier.height(8.dp))
    OptionButton(if (wechatLoading.value) "正在打开微信…" else "微信登录", !wechatLoading.value, Modifier.fillMaxWidth()) {
        wechatLoading.value = true
        scope.launch { WeChatAuthAction(api, context, onMessage, wechatLoading) }
    }
}

/**
 * Shared look for the three buttons. Clipping before the background keeps the fill inside the 10dp
 * corners, and a disabled button ignores taps while its label switches to the secondary text
 * colour.
 */
@Composable
private fun OptionButton(label: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(ThemeColors.surfaceRaised)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge.copy(color = if (enabled) ThemeColors.accent else ThemeColors.textSecondary))
    }
}
