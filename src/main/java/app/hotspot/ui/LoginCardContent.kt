package app.hotspot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.api.ApiClient
import app.settings.companionTextFieldColors
import app.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 平台账号登录表单. */
@Composable
fun LoginCardContent(
    scope: CoroutineScope,
    apiClient: ApiClient,
    accountName: MutableState<String>,
    accountToken: MutableState<String>,
    accountLoading: MutableState<Boolean>,
    accountMessage: MutableState<String>,
    accountUserId: MutableState<String>,
    onLoggedIn: (String) -> Unit
) {
    Column(Modifier.padding(12.dp)) {
        Text(text = "登录平台账号", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = accountName.value,
            onValueChange = { accountName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("用户名") },
            singleLine = true,
            colors = companionTextFieldColors()
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = accountToken.value,
            onValueChange = { accountToken.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Token(user 可选)") },
            singleLine = true,
            colors = companionTextFieldColors()
        )
        Spacer(Modifier.height(8.dp))
        // The button turns muted and stops taking clicks while a login is in flight.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (accountLoading.value) ThemeColors.SurfaceMuted else ThemeColors.Accent)
                .clickable(enabled = !accountLoading.value) {
                    scope.launch {
                        accountLoading.value = true
                        // The name is trimmed, but the token is sent exactly as typed.
                        val r = apiClient.login(
                            accountName.value.trim(),
                            accountToken.value
                        )
                        r.onSuccess { msg ->
                            accountMessage.value = msg
                            // The user id is looked up only after a successful login. A null
                            // result becomes an empty string, and onLoggedIn is still called with
                            // it.
                            accountUserId.value = apiClient.resolveUserId("") ?: ""
                            onLoggedIn(accountUserId.value)
                        }
                        // If the exception has no message, only the failure prefix is shown.
                        r.onFailure { e ->
                            accountMessage.value = "登录失败: ${e.message ?: ""}"
                        }
                        // The loading flag is cleared after either the success or the failure
                        // branch, which re-enables the button.
                        accountLoading.value = false
                    }
                }
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = if (accountLoading.value) "登录中…" else "登录平台",
                style = MaterialTheme.typography.labelLarge.copy(
                    color = Color(0xFF1B1F27),
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
        Spacer(Modifier.height(6.dp))
    }
}
