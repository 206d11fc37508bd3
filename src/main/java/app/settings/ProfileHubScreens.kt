/*
 * Builds the profile hub's screens from MemberState and PluginManager's memoryEngine: the Home
 * entry list, the member status and Verify panels, the platform login and account cards, the
 * recharge balance summary, the Rebate tab and the Platform tab. Loading runs in LaunchedEffect
 * blocks or in the composition's coroutine scope and writes into remembered MutableState holders.
 * Many of these are typed Any? and read back with safe casts, so a missing or other-typed value
 * falls back to a placeholder or to the member's own fields. Login state flows both ways:
 * LoginCardContent reports success through onLoggedIn, and AccountCardContent sets the caller's
 * loggedInState back to false when no token is stored.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.api.DashboardStats
import app.api.LoginResult
import app.member.AccountSnapshot
import app.member.FriendItem
import app.member.MemberRepository
import app.member.MemberState
import app.plugin.PluginManager
import app.theme.ThemeColors
import app.ui.card.PanelCard
import app.ui.components.SectionHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The profile hub's parts that no file of the first commit held: the Home entries, the member
// status, the Verify tab, the platform login and account cards, the Rebate tab (RewardScreen) and
// the Platform tab (HomeScreen).

/** The Home tab's entry list: one row per tab of the hub. */
@Composable
fun GatewayEntries(
    member: MemberState,
    onVerify: () -> Unit,
    onRecharge: () -> Unit,
    onPlans: () -> Unit,
    onRebate: () -> Unit,
    onSetup: () -> Unit,
    onPlatform: () -> Unit,
) {
    // Six rows with a divider between each pair; the Setup and Platform rows show an empty
    // subtitle.
    SettingsItem(Icons.Filled.VerifiedUser, "实名认证", if (member.verified) "已认证" else "未认证", onVerify)
    SettingsDivider()
    SettingsItem(Icons.Filled.WorkspacePremium, "会员订阅", member.tier.label, onPlans)
    SettingsDivider()
    SettingsItem(Icons.Filled.AccountBalanceWallet, "充值", "¥" + formatPrice(member.balance), onRecharge)
    SettingsDivider()
    SettingsItem(Icons.Filled.CardGiftcard, "延长订阅", "已邀请 ${member.inviteCount} 人", onRebate)
    SettingsDivider()
    SettingsItem(Icons.Filled.Settings, "设置", "", onSetup)
    SettingsDivider()
    SettingsItem(Icons.Filled.Cloud, "平台互通", "", onPlatform)
}

/** Tier, expiry and real-name state of the member. */
@Composable
fun MemberStatus(member: MemberState) {
    Column(Modifier.padding(4.dp)) {
        LabelRow("会员等级", member.tier.label)
        LabelRow("到期", member.expireDateText())
        LabelRow("剩余", "${member.daysLeft()} 天")
        // trim only strips outer spaces. With an empty idCardMasked and realName R, the row reads
        // "已认证 · R" without a trailing space; with both empty it reads "已认证 ·".
        LabelRow(
            "实名认证",
            if (member.verified) "已认证 · ${member.realName} ${member.idCardMasked}".trim() else "未认证",
        )
    }
}

/** The Verify tab: the member's real-name state; paid tiers stay closed until it reads verified. */
@Composable
fun VerifyScreen(member: MemberState?) {
    // Draws nothing while the member is still null, so the tab stays blank until TabContent's load
    // fills userState.
    if (member == null) return
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PanelCard(Modifier.fillMaxWidth(), null) {
            MemberStatus(member)
        }
    }
}

/** Platform login by phone and password (PhoneLoginAction → PlatformLoginJob). */
@Composable
fun LoginCardContent(container: PluginManager, onMessage: (String) -> Unit, onLoggedIn: () -> Unit) {
    // memoryEngine is handed on to PlatformLoginOptions as its ApiClient, so the password login
    // and the code login use the same client.
    val api = container.memoryEngine
    val scope = rememberCoroutineScope()
    // These two states are created here and shared with PlatformLoginOptions, so the code login
    // reads the same phone field that the password form edits.
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Typed Any? for the shared jobs. busy below counts only a stored Boolean true, so null or any
    // other value leaves the button enabled.
    val loading = remember { mutableStateOf<Any?>(false) }
    val result = remember { mutableStateOf<Any?>(null) }
    val dashboard = remember { mutableStateOf<Any?>(null) }
    // PlatformLoginJob stores the LoginResult here once the platform accepted the login.
    LaunchedEffect(result.value) {
        // Fires once for each change of result to a non-null value; storing a value equal to the
        // current one leaves the key unchanged and does not call onLoggedIn again.
        if (result.value != null) onLoggedIn()
    }
    PanelCard(Modifier.fillMaxWidth(), null) {
        Text("登录平台账号", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("手机号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            colors = companionTextFieldColors(),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            colors = companionTextFieldColors(),
        )
        Spacer(Modifier.height(8.dp))
        val busy = loading.value == true
        // The fill colour and the enabled flag both follow busy. The PhoneLoginAction object
        // itself is the click handler and is built anew on each recomposition with the current
        // states.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (busy) ThemeColors.SurfaceMuted else ThemeColors.Accent)
                .clickable(
                    enabled = !busy,
                    onClick = PhoneLoginAction(api, phone, password, loading, result, dashboard, onMessage, scope),
                )
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The dark label colour is fixed here rather than read from ThemeColors, so it does
            // not follow theme changes.
            Text(
                if (busy) "登录中…" else "登录",
                style = MaterialTheme.typography.labelLarge.copy(color = Color(0xFF1B1F27), fontWeight = FontWeight.SemiBold),
            )
        }
        PlatformLoginOptions(api, phone, password, onMessage, onLoggedIn)
    }
}

/** The logged-in platform account on Home: reads /api/me, then shows AccountCard (sync, logout). */
@Composable
fun AccountCardContent(
    scope: CoroutineScope,
    container: PluginManager,
    loggedInState: MutableState<Boolean>,
    messageState: MutableState<String?>,
) {
    val api = container.memoryEngine
    val profileState = remember { mutableStateOf<Any?>(null) }
    val dashboardState = remember { mutableStateOf<Any?>(null) }
    // Logout (PlatformLogoutJob) clears the profile and the token: Home then shows the login card.
    LaunchedEffect(profileState.value) {
        // Runs only while no profile is held. Without a stored token, it reports logged-out so
        // TabContent's Home shows the login card; otherwise it fetches the profile. On a failed
        // fetch the state stays null, so the key does not change and the effect does not retry.
        // The loading text then stays until something else sets profileState.
        if (profileState.value == null) {
            if (!api.isLoggedIn()) loggedInState.value = false
            else api.getProfile().onSuccess { profileState.value = it }.onFailure { messageState.value = "读取平台账号失败" }
        }
    }
    // A value of any type other than LoginResult is treated like null and shows the loading text.
    val user = profileState.value as? LoginResult
    if (user != null) {
        AccountCard(user, scope, api, { messageState.value = it }, profileState, dashboardState)
    } else {
        Text("正在读取平台账号…", color = ThemeColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** Balance and coins at the top of the recharge page. */
@Composable
fun BalanceSummary(balance: Double, coins: Double) {
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("蜂能余额", color = ThemeColors.textSecondary, style = MaterialTheme.typography.labelSmall)
            Text("¥" + formatPrice(balance), style = ThemeColors.amountStyle())
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("蜂币", color = ThemeColors.textSecondary, style = MaterialTheme.typography.labelSmall)
            Text(formatPrice(coins) + " 枚", style = ThemeColors.numberStyle())
        }
    }
}

/** The Rebate tab: invite code, rebate account and friend records (LoadAccountListJob). */
@Composable
fun RewardScreen(
    container: PluginManager,
    member: MemberState?,
    repository: MemberRepository,
    onBack: () -> Unit,
    onMessage: (String) -> Unit,
) {
    if (member == null) return
    val api = container.memoryEngine
    // Starts as an empty list, so the records panel shows its empty-state text until a non-empty
    // list is stored.
    val friends = remember { mutableStateOf<Any?>(emptyList<FriendItem>()) }
    val account = remember { mutableStateOf<Any?>(null) }
    // Keyed on Unit, so the job runs once each time the tab enters composition.
    LaunchedEffect(Unit) { LoadAccountListJob(api, repository, friends, account) }
    val acc = account.value as? AccountSnapshot
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionHeader("INVITE", "邀请好友")
        PanelCard(Modifier.fillMaxWidth(), null) {
            // Each row prefers the loaded AccountSnapshot and falls back to the member's own
            // fields while acc is null; a blank invite code shows a dash.
            LabelRow("邀请码", (acc?.inviteCode ?: member.inviteCode).ifBlank { "—" })
            LabelRow("已邀请", "${acc?.inviteCount ?: member.inviteCount} 人")
            LabelRow("蜂币", formatPrice(acc?.beeCoins ?: member.beeCoins))
            LabelRow("待领", formatPrice(acc?.coinsPending ?: member.coinsPending))
            // Rebate totals, milestones and rules come only from the snapshot, so these rows
            // appear after it loads; progress and the rules label are skipped when blank.
            if (acc != null) {
                LabelRow("返利已得", "¥" + formatPrice(acc.rebateEarned))
                LabelRow("返利待结", "¥" + formatPrice(acc.rebatePending))
                LabelRow("里程碑", "${acc.rewarded}/${acc.totalMilestones}")
                if (acc.progress.isNotBlank()) LabelRow("进度", acc.progress)
                if (acc.rules.customLabel.isNotBlank()) LabelRow("规则", acc.rules.customLabel)
            }
        }
        SectionHeader("REBATE", "返利记录")
        PanelCard(Modifier.fillMaxWidth(), null) {
            @Suppress("UNCHECKED_CAST")
            val list = friends.value as? List<FriendItem> ?: emptyList()
            if (list.isEmpty()) {
                Text("暂无记录", color = ThemeColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // The time is appended only when it is not blank: title A with time "" shows just A,
            // while with time t it shows "A · t".
            for (item in list) {
                InfoRow(
                    item.title + if (item.time.isNotBlank()) " · " + item.time else "",
                    "¥" + formatPrice(item.amount),
                    if (item.credited) "已到账" else "待结算",
                )
            }
        }
    }
}

/**
 * The Platform tab: base URL, platform account (login, sync, logout), the dashboard and the support
 * chat. PaymentPollTask loads it.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun HomeScreen(
    container: PluginManager,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onMessage: (String) -> Unit,
) {
    val api = container.memoryEngine
    val scope = rememberCoroutineScope()
    val baseUrl = remember { mutableStateOf("") }
    // Unlike the other screens, these states are typed; they are cast to MutableState<Any?> only
    // where AccountCard needs them.
    val accountInfo = remember { mutableStateOf<LoginResult?>(null) }
    val dashboard = remember { mutableStateOf<DashboardStats?>(null) }
    val question = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf("") }
    // PaymentPollTask fills the base URL, the account and the dashboard once on entry, and it runs
    // again after a login on this tab.
    LaunchedEffect(Unit) { PaymentPollTask(api, baseUrl, accountInfo, dashboard) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionHeader("PLATFORM", "平台地址")
        PanelCard(Modifier.fillMaxWidth(), null) {
            OutlinedTextField(
                value = baseUrl.value,
                onValueChange = { baseUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("平台地址") },
                singleLine = true,
                colors = companionTextFieldColors(),
            )
            Spacer(Modifier.height(8.dp))
            // SaveBaseUrlJob gets whatever the field holds at tap time; the button has no busy
            // state, so each tap launches another job.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(ThemeColors.surfaceRaised)
                    .clickable { scope.launch { SaveBaseUrlJob(api, onMessage, baseUrl) } }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("保存地址", style = MaterialTheme.typography.labelLarge.copy(color = ThemeColors.accent))
            }
        }
        SectionHeader("ACCOUNT", "平台账号")
        val user = accountInfo.value
        // With no account, the login card is shown. Its success callback re-runs PaymentPollTask,
        // which can fill accountInfo and so swap in AccountCard on the next recomposition.
        if (user == null) {
            LoginCardContent(container, onMessage) {
                scope.launch { PaymentPollTask(api, baseUrl, accountInfo, dashboard) }
            }
        } else {
            // The casts give AccountCard the same state objects that this screen reads, so
            // whatever it stores in them shows up here; the function-level suppression covers
            // these unchecked casts.
            AccountCard(
                user, scope, api, onMessage,
                accountInfo as MutableState<Any?>, dashboard as MutableState<Any?>,
            )
        }
        val stats = dashboard.value
        // The whole dashboard section, header included, is left out until stats arrive.
        if (stats != null) {
            SectionHeader("DASHBOARD", "平台数据")
            PanelCard(Modifier.fillMaxWidth(), null) {
                LabelValueRow("成交额", "¥" + formatPrice(stats.totalVolume))
                LabelValueRow("进行中", stats.ongoing.toString())
                LabelValueRow("已完成", stats.done.toString())
                LabelValueRow("招募中", stats.recruiting.toString())
                LabelValueRow("需求方", stats.clients.toString())
                LabelValueRow("工程师", stats.engineers.toString())
                LabelValueRow("技能", stats.skills.toString())
                LabelValueRow("托管中", "¥" + formatPrice(stats.escrowHeld))
            }
        }
        SectionHeader("SUPPORT", "客服 · 蜂蜂")
        PanelCard(Modifier.fillMaxWidth(), null) {
            // question and answer are remembered in HomeScreen, so the chat text survives
            // recomposition but starts empty each time the tab re-enters composition.
            WaspCardContent3(onMessage, scope, api, question, answer)
        }
    }
}
