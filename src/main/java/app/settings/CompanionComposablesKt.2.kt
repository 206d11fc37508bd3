package app.settings

import android.graphics.Typeface
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.settings.LoginCardContent
import app.member.MemberRepository
import app.member.MemberState
import app.plugin.PluginManager
import app.theme.MessageBackground
import app.theme.MessageBorder
import app.theme.MessageText
import app.ui.CardContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val condensedTypeface: Typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)

@Composable
fun TabContent(container: PluginManager, requestedTab: Int) {
    val repository = container.memberRepository.value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val currentTabState = remember { mutableStateOf(TabType.Home) }
    LaunchedEffect(requestedTab) {
        // An out-of-range requestedTab, negative or past the last TabType, falls back to Home.
        // This re-runs whenever the caller passes a different index.
        currentTabState.value = TabType.values().getOrElse(requestedTab) { TabType.Home }
    }
    val userState = remember { mutableStateOf<MemberState?>(null) }
    val messageState = remember { mutableStateOf<String?>(null) }
    val isLoadingState = remember { mutableStateOf(false) }

    // Keyed on Unit, so the member is fetched once each time TabContent enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        isLoadingState.value = true
        userState.value = repository.fetchMember(container)
        isLoadingState.value = false
    }

    // A shown message is cleared again after a while
    LaunchedEffect(messageState.value) {
        if (messageState.value != null) {
            // The effect is keyed on the message text, so a different message restarts the
            // 3-second timer. Posting the same text again does not change the key, so it does not
            // extend the timer.
            delay(3_000)
            messageState.value = null
        }
    }

    val homeRequest = container.homeRequested.collectAsState()
    LaunchedEffect(homeRequest.value) {
        if (homeRequest.value) {
            currentTabState.value = TabType.Home
            // Resetting the flag lets a later request set it true again. Without the reset, the
            // key would stay true and no further request would fire.
            container.homeRequested.value = false
        }
    }

    val refreshRequest = container.refreshRequested.collectAsState()
    LaunchedEffect(refreshRequest.value) {
        if (refreshRequest.value) {
            currentTabState.value = TabType.Home
            // Reset for the same reason as homeRequested.
            container.refreshRequested.value = false
        }
    }

    // Enabled only away from Home, so on Home the back press goes on to the system.
    BackHandler(currentTabState.value != TabType.Home) { currentTabState.value = TabType.Home }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TabHeader(currentTabState.value) { currentTabState.value = TabType.Home }
            if (currentTabState.value == TabType.Home) {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    if (!isLoadingState.value) {
                        LoginCardContent(
                            container,
                            { messageState.value = it },
                            { loadMember(isLoadingState, userState, container, scope, repository) }
                        )
                    } else {
                        CardContainer(Modifier.fillMaxWidth(), null) {
                            AccountCardContent(scope, container, isLoadingState, messageState)
                        }
                    }
                }
            }
            // Screen per tab, by the tab's position in TabType
            when (currentTabState.value.ordinal) {
                // The navigation lambdas pick TabType entries by position, so reordering TabType
                // changes which screen each one opens.
                0 -> HomeScreen(
                    userState.value,
                    {
                        container.logOut()
                        currentTabState.value = TabType.Home
                    },
                    { currentTabState.value = TabType.values()[2] },
                    { currentTabState.value = TabType.values()[3] },
                    { currentTabState.value = TabType.values()[4] },
                    { currentTabState.value = TabType.values()[5] },
                    { currentTabState.value = TabType.values()[6] },
                    { loadMember(isLoadingState, userState, container, scope, repository) },
                    { messageState.value = it }
                )
                // Ordinal 1 renders nothing here.
                1 -> {}
                2 -> MemberEditorScreen(
                    userState.value,
                    repository,
                    {
                        // The reload runs asynchronously, so Home can show the previous member
                        // until the fetch finishes.
                        loadMember(isLoadingState, userState, container, scope, repository)
                        currentTabState.value = TabType.Home
                    },
                    { currentTabState.value = TabType.Home },
                    { messageState.value = it }
                )
                3 -> MemberDetailsScreen(
                    userState.value,
                    repository,
                    { loadMember(isLoadingState, userState, container, scope, repository) },
                    { currentTabState.value = TabType.Home },
                    { messageState.value = it }
                )
                4 -> PluginMemberScreen(
                    container,
                    userState.value,
                    repository,
                    { currentTabState.value = TabType.Home },
                    { messageState.value = it }
                )
                5 -> PluginOverviewScreen(
                    container,
                    { currentTabState.value = TabType.Home },
                    { messageState.value = it }
                )
                6 -> PluginDetailScreen(
                    container,
                    { currentTabState.value = TabType.Home },
                    { currentTabState.value = TabType.Home },
                    { messageState.value = it }
                )
                else -> throw NoWhenBranchMatchedException()
            }
        }
        // Copied into a local so the null check smart-casts for Text.
        val message = messageState.value
        if (message != null) {
            // Drawn after the Column inside the same Box, so the message overlays the tab content
            // near the bottom.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 120.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(MessageBackground)
                    .border(1.dp, MessageBorder, RoundedCornerShape(20.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp)
            ) {
                Text(message, color = MessageText, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

fun loadMember(
    isLoadingState: MutableState<Boolean>,
    userState: MutableState<MemberState?>,
    container: PluginManager,
    scope: CoroutineScope,
    repository: MemberRepository
) {
    // Runs in the composition's scope, so leaving composition cancels the fetch.
    scope.launch {
        isLoadingState.value = true
        userState.value = repository.fetchMember(container)
        isLoadingState.value = false
    }
}
