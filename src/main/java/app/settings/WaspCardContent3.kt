/*
 * Renders a single-line text field, a send button and the reply text inside a padded column. The
 * text field reads and writes messageState directly. Tapping the button runs a
 * QuestionSubmitAction, which is built from the repository, both states, onClick and scope. The
 * reply area reads tokenState, and because that is Compose state, any write to it recomposes this
 * card.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.api.ApiClient
import app.theme.WaspAccent
import app.theme.WaspMuted
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.WaspCardContent3(
    onClick: (String) -> Unit,
    scope: CoroutineScope,
    repository: ApiClient,
    messageState: MutableState<String>,
    tokenState: MutableState<String>,
) {
    // The action is rebuilt only when onClick, scope or repository changes. The two states are not
    // keys, so new state objects passed in later still reach the action created first.
    val onSend = remember(onClick, scope, repository) {
        QuestionSubmitAction(repository, messageState, tokenState, onClick, scope)
    }
    Column(Modifier.padding(12.dp)) {
        OutlinedTextField(
            value = messageState.value,
            onValueChange = { messageState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("发送给蜂蜂") },
            singleLine = true,
            colors = companionTextFieldColors(),
        )
        Spacer(Modifier.height(8.dp))
        // Modifier order matters here: clip before background gives the fill rounded corners, and
        // clickable before padding makes the whole padded area tappable.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(WaspAccent)
                .clickable(onClick = onSend)
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "发送给蜂蜂",
                style = MaterialTheme.typography.labelLarge.copy(
                    color = Color(0xFF1B1F27),
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // The reply is only shown once there is some text
        if (tokenState.value.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                tokenState.value,
                color = WaspMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
