/*
 * Renders one of several Compose UI fragments selected by an integer branch: a bottom navigation
 * bar, the navigation host, selectable pill chips, a login button label, an invite-code card, a
 * recharge-amount picker and a wake-name row. Each instance stores three untyped captures
 * (payload, state, owner) and casts them inside invoke to whatever its branch expects, so the
 * constructor used must supply matching types or the cast throws at composition time. Click
 * handlers are wrapped in remember so recomposition reuses them, and most delegate to
 * ActionFunction, StringAction, AmountInputAction or StateUpdater with a selector number and the
 * captured values.
 */
package app.startup

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import app.login.StringAction
import app.member.MemberState
import app.plugin.PluginManager
import app.settings.AmountInputAction
import app.settings.PriceRow
import app.settings.StateUpdater
import app.theme.AccentColor
import app.theme.IndicatorColor
import app.theme.OutlineColor
import app.theme.PrimaryTextColor
import app.theme.SecondaryTextColor
import app.theme.SurfaceColor
import app.theme.TitleTextColor
import app.theme.numberTextStyle

/**
 * Composable content shared by several screens. The [branch] selects which content
 * this instance renders; [owner], [state], and [payload] are the captured values.
 */
@Suppress("UNCHECKED_CAST")
class WaspScreenLambda(
    @JvmField val payload: Any?,
    @JvmField val state: Any?,
    @JvmField val owner: Any?,
    @JvmField val branch: Int,
) : @Composable (Any?) -> Unit {

    /**
     * Takes the branch first and reorders the arguments into the primary constructor's payload,
     * state, owner, branch order.
     */
    constructor(branch: Int, owner: MutableState<*>, state: MutableState<*>, payload: Any?) :
        this(payload, state, owner, branch)

    /**
     * Fixes branch 3, the button label: owner is the boolean that picks the first label pair,
     * payload is the loading flag and state is the step counter compared against 4.
     */
    constructor(owner: MutableState<*>, payload: MutableState<*>, state: MutableIntState) :
        this(payload, state, owner, 3)

    /**
     * Fixes branch 1, the navigation host: owner is handed to FlowLambda, payload must be a
     * PluginManager and state the NavHostController.
     */
    constructor(owner: MutableState<*>, payload: Any, state: NavHostController) :
        this(payload, state, owner, 1)

    /**
     * The receiver's type depends on the branch: RowScope for 0 and PaddingValues for 1, while the
     * other branches ignore it.
     */
    @Composable
    override fun invoke(receiver: Any?) {
        // Any branch value outside 0 to 5 falls through to the wake-name content in the else arm,
        // so 6 and -1 both render it.
        when (branch) {
            0 -> { // NavigationBar content
                val selectedRoute = payload as String
                val navController = state as NavHostController
                // NavigationBarItem is a RowScope extension, so the receiver must be brought into
                // scope before the loop can call it.
                with(receiver as RowScope) {
                    for (route in ScreenRoute.tabs) {
                        // An item shows as selected only when its route string equals payload
                        // exactly, so at most one item matches unless two tabs share a route.
                        NavigationBarItem(
                            selected = selectedRoute == route.route,
                            onClick = remember(route, navController) {
                                // The handler is rebuilt only when route or navController changes.
                                // owner is captured but is not a key, so a later owner value is
                                // not seen until one of the keys changes.
                                ActionFunction(0, route, navController, owner)
                            },
                            icon = { Icon(route.icon, contentDescription = null) },
                            label = { Text(route.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = AccentColor,
                                selectedTextColor = AccentColor,
                                indicatorColor = IndicatorColor,
                                unselectedIconColor = SecondaryTextColor,
                                unselectedTextColor = SecondaryTextColor,
                            ),
                        )
                    }
                }
            }
            1 -> { // Scaffold content
                val innerPadding = receiver as PaddingValues
                val navController = state as NavHostController
                // NavHost starts at the Home route and insets its content by the Scaffold's
                // innerPadding, so screens are not drawn under the bars.
                NavHost(
                    navController = navController,
                    startDestination = ScreenRoute.Home.route,
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                    builder = remember(payload, navController) {
                        // The graph object is built once per payload and navController pair. The
                        // let wraps it in a NavGraphBuilder lambda that passes the builder itself
                        // (this) to it.
                        FlowLambda(owner as MutableState<*>, payload as PluginManager, navController)
                    }.let { graph -> { graph(this) } },
                )
            }
            2 -> { // FlowRow content
                // Each chip is selected when its label is in the state set, so a label listed
                // twice draws two chips that both toggle the same entry.
                for (label in payload as List<String>) {
                    val selected = (state as Set<*>).contains(label)
                    // A 999.dp corner radius is larger than half of any chip's height, so the
                    // corners clamp to full semicircles and the chip becomes a pill.
                    val shape = RoundedCornerShape(999.dp)
                    Box(
                        modifier = Modifier
                            .clip(shape)
                            .background(if (selected) AccentColor.copy(alpha = 0.12f) else Color.Transparent)
                            .border(1.dp, if (selected) AccentColor else OutlineColor.copy(alpha = 0.7f), shape)
                            .clickable(onClick = remember(owner, label) { val toggle = StringAction(1, label, owner as (String) -> Unit); { toggle.invoke(); Unit } })
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                    ) {
                        Text(
                            text = label,
                            color = if (selected) AccentColor else SecondaryTextColor,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            3 -> { // Button content
                // Label choice, for example: owner true and loading true shows the first of the
                // first pair; owner false with step 2 shows the continue text; owner false, step 4
                // and loading false shows the final start text.
                val loading = payload as MutableState<Boolean>
                Text(
                    if ((owner as MutableState<Boolean>).value) {
                        if (loading.value) "登录中…" else "登录"
                    } else if ((state as MutableIntState).intValue < 4) {
                        "继续"
                    } else if (loading.value) {
                        "正在准备…"
                    } else {
                        "开始使用"
                    }
                )
            }
            4 -> { // WaspCard invite content
                // The invite code is read from the MemberState as it is during this composition;
                // state must be an Android Context.
                val invite = payload as MemberState
                val context = state as Context
                Column(
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "我的邀请码",
                        color = SecondaryTextColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = invite.inviteCode,
                        style = numberTextStyle().copy(color = AccentColor, fontSize = 22.sp),
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(AccentColor)
                                .clickable(onClick = remember(context, invite, owner) {
                                    // The copy button passes the context, the invite and owner to
                                    // ActionFunction with selector 5, and the handler is rebuilt
                                    // whenever any of the three changes.
                                    ActionFunction(5, context, invite, owner)
                                })
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "复制邀请码",
                                style = MaterialTheme.typography.labelLarge.copy(
                                    color = Color(0xFF1B1F27),
                                    fontWeight = FontWeight.SemiBold,
                                ),
                            )
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(SurfaceColor)
                                .border(1.dp, OutlineColor, RoundedCornerShape(10.dp))
                                .clickable(onClick = remember(owner) { owner as () -> Unit })
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "分享海报",
                                style = MaterialTheme.typography.labelLarge.copy(color = PrimaryTextColor),
                            )
                        }
                    }
                }
            }
            5 -> { // WaspCard amount content
                // Presets are (amount, bonus) pairs; owner holds the custom-amount text and state
                // holds the chosen preset amount.
                val presets = payload as List<Pair<Double, Double>>
                val customInput = owner as MutableState<String>
                val selectedAmount = state as MutableState<Double>
                Column(modifier = Modifier.padding(12.dp)) {
                    // First three presets fill the top row; the rest share a row with the custom amount field.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // With five presets, three go in the top row and two share the second row
                        // with the custom field. Every cell has weight 1, so both rows split into
                        // three equal columns.
                        for ((amount, bonus) in presets.take(3)) {
                            PriceRow(
                                amount,
                                bonus,
                                customInput.value.isBlank() && selectedAmount.value == amount,
                                Modifier.weight(1f),
                                remember(amount) { AmountInputAction(amount, customInput, selectedAmount, 0) },
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // With three or fewer presets this loop adds nothing, and the custom field
                        // fills the whole second row.
                        for ((amount, bonus) in presets.drop(3)) {
                            PriceRow(
                                amount,
                                bonus,
                                customInput.value.isBlank() && selectedAmount.value == amount,
                                Modifier.weight(1f),
                                remember(amount) { AmountInputAction(amount, customInput, selectedAmount, 1) },
                            )
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(SurfaceColor)
                                .border(
                                    1.dp,
                                    if (customInput.value.isNotBlank()) AccentColor else OutlineColor,
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable(onClick = remember { {} })
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            TextField(
                                value = customInput.value,
                                onValueChange = remember { StateUpdater(customInput, 12) },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = MaterialTheme.typography.bodyMedium.copy(color = TitleTextColor),
                                placeholder = { Text("自定义金额") },
                                singleLine = true,
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    cursorColor = AccentColor,
                                    unfocusedPlaceholderColor = PrimaryTextColor.copy(alpha = 0.6f),
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent,
                                ),
                            )
                        }
                    }
                }
            }
            else -> { // WaspCard wake name content
                // payload is read as a State, so reading value in the subtitle makes this row
                // recompose whenever the wake name changes.
                val wakeName = payload as State<String>
                Column(modifier = Modifier.padding(6.dp)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(onClick = remember(wakeName) {
                                // The handler is keyed only on wakeName. The state and owner
                                // captured at first composition stay in use even if this instance
                                // later carries new ones.
                                ActionFunction(6, wakeName, state, owner)
                            })
                            .padding(horizontal = 10.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "更改唤醒名字",
                                color = TitleTextColor,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text = "当前：${wakeName.value} · 点击修改（默认 TorlaNo）",
                                color = SecondaryTextColor,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // The trailing arrow is decorative, so it has no content description.
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = PrimaryTextColor,
                        )
                    }
                }
            }
        }
    }
}
