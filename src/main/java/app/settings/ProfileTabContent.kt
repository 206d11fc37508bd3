/*
 * Hosts a profile area whose visible screen is chosen by one remembered tab state, with a login or
 * account card shown above the Home screen. Shared remembered state (tab, member, logged-in flag,
 * message) is passed into child screens as values or callbacks, so those screens change the host
 * only through the lambdas they are given. Container flags for home and refresh requests are
 * handled once and then reset to false. A bottom message bubble shows whatever text a child last
 * reported. loadMember reruns CardDataLoader in a coroutine so a child can ask for a member reload
 * without waiting.
 */
@file:JvmName("CompanionComposablesKt")
@file:JvmMultifileClass

package app.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import app.member.MemberRepository
import app.member.MemberState
import app.plugin.PluginManager
import app.theme.MessageBackground
import app.theme.MessageBorder
import app.theme.MessageText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TabContent(container: PluginManager, requestedTab: Int) {
    val repository = container.memberRepository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The tab starts at Home on first composition, and the requestedTab effect below then replaces
    // it. Being remembered, the choice survives recomposition but not leaving composition.
    val currentTabState = remember { mutableStateOf(ProfileTab.Home) }
    LaunchedEffect(requestedTab) {
        // An out-of-range requestedTab, negative or past the last ProfileTab, falls back to Home.
        // This re-runs whenever the caller passes a different index.
        currentTabState.value = ProfileTab.values().getOrElse(requestedTab) { ProfileTab.Home }
    }
    val userState = remember { mutableStateOf<MemberState?>(null) }
    val messageState = remember { mutableStateOf<String?>(null) }
    // Whether a platform token is stored; CardDataLoader sets it together with the member.
    val loggedInState = remember { mutableStateOf(false) }

    // The Unit key means this runs only once, when TabContent enters composition; later reloads go
    // through loadMember.
    LaunchedEffect(Unit) {
        CardDataLoader(userState, loggedInState, container, repository).invoke()
    }

    // A shown message is cleared again after a while
    LaunchedEffect(messageState.value) {
        // Because the message is the effect key, a new, different message cancels the pending
        // clear and restarts the delay. For example, "A" at 0 s and then "B" at 2 s leaves "B"
        // visible until about 5 s. Setting an equal string again does not restart the timer.
        if (messageState.value != null) {
            delay(3_000)
            messageState.value = null
        }
    }

    val homeRequest = container.homeRequested.collectAsState()
    LaunchedEffect(homeRequest.value) {
        // Resetting the flag to false makes each request one-shot. Without the reset, a later true
        // would not change the key, and the effect would not run again.
        if (homeRequest.value) {
            currentTabState.value = ProfileTab.Home
            container.homeRequested.value = false
        }
    }

    val refreshRequest = container.refreshRequested.collectAsState()
    LaunchedEffect(refreshRequest.value) {
        // This works like the home request, but it opens the Settings tab.
        if (refreshRequest.value) {
            currentTabState.value = ProfileTab.Settings
            container.refreshRequested.value = false
        }
    }

    // The handler is enabled only away from Home, so on Home the back press falls through to the
    // default handling.
    BackHandler(currentTabState.value != ProfileTab.Home) { currentTabState.value = ProfileTab.Home }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ProfileTopBar(currentTabState.value) { currentTabState.value = ProfileTab.Home }
            if (currentTabState.value == ProfileTab.Home) {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Logged out: the login card; logged in: the platform account card.
                    if (!loggedInState.value) {
                        LoginCardContent(
                            container,
                            { messageState.value = it },
                            { loadMember(loggedInState, userState, container, scope, repository) }
                        )
                    } else {
                        // The account card gets the state holders themselves, not callbacks, so it
                        // can write the login flag and message directly.
                        AccountCardContent(scope, container, loggedInState, messageState)
                    }
                }
            }
            // Screen per tab
            when (currentTabState.value) {
                // The callbacks are matched by position, so their order decides which action opens
                // which tab. Two different positions both open Membership.
                ProfileTab.Home -> GatewayScreen(
                    userState.value,
                    { currentTabState.value = ProfileTab.Verify },
                    { currentTabState.value = ProfileTab.Membership },
                    { currentTabState.value = ProfileTab.Recharge },
                    { currentTabState.value = ProfileTab.Membership },
                    { currentTabState.value = ProfileTab.Extend },
                    { currentTabState.value = ProfileTab.Settings },
                    { currentTabState.value = ProfileTab.Platform },
                    { message: String -> messageState.value = message }
                )
                ProfileTab.Verify -> VerifyScreen(userState.value)
                ProfileTab.Membership -> MembershipContent(
                    userState.value,
                    repository,
                    {
                        // loadMember only launches the reload, so the switch to Home happens
                        // before the member data arrives.
                        loadMember(loggedInState, userState, container, scope, repository)
                        currentTabState.value = ProfileTab.Home
                    },
                    { currentTabState.value = ProfileTab.Home },
                    { messageState.value = it }
                )
                // Unlike Membership, a recharge reloads the member but stays on this tab.
                ProfileTab.Recharge -> RechargePage(
                    userState.value,
                    repository,
                    { loadMember(loggedInState, userState, container, scope, repository) },
                    { currentTabState.value = ProfileTab.Home },
                    { messageState.value = it }
                )
                ProfileTab.Extend -> RewardScreen(
                    container,
                    userState.value,
                    repository,
                    { currentTabState.value = ProfileTab.Home },
                    { messageState.value = it }
                )
                ProfileTab.Settings -> SettingsContent(
                    container,
                    { currentTabState.value = ProfileTab.Home },
                    { messageState.value = it.toString() }
                )
                ProfileTab.Platform -> HomeScreen(
                    container,
                    { currentTabState.value = ProfileTab.Home },
                    { currentTabState.value = ProfileTab.Home },
                    { messageState.value = it }
                )
            }
        }
        // Copying the value into a local lets the null check smart-cast it for Text.
        val message = messageState.value
        if (message != null) {
            // The bubble is placed in the outer Box after the Column, so it is drawn on top of the
            // tab content, 120 dp above the bottom edge.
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
    loggedInState: MutableState<Boolean>,
    userState: MutableState<MemberState?>,
    container: PluginManager,
    scope: CoroutineScope,
    repository: MemberRepository
) {
    // The launch returns at once. With the scope from rememberCoroutineScope, a reload still
    // running is cancelled when TabContent leaves composition.
    scope.launch {
        CardDataLoader(userState, loggedInState, container, repository).invoke()
    }
}
