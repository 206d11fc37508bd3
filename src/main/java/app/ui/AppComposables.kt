/*
 * Holds small shared composables and state helpers, and builds the plugin market screen.
 * pluginTabScreen owns all of the market's state in remembered values, reloads the plugin list
 * through a keyed effect, and passes lambdas over that state down to pluginGroupList and
 * pluginItemCard. The lambdas open the detail dialog, the settings dialog or run uninstall. The
 * card only raises a plugin id, and the screen decides what that id opens.
 */
package app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import app.backup.BindScreen
import app.backup.CachedActionContent
import app.backup.ModuleToggleCollector
import app.backup.PluginActionHandler
import app.backup.PluginInfoCard
import app.backup.PluginSyncAction
import app.backup.PluginTitleContent
import app.backup.PluginToggleHandler
import app.backup.SkillPlugin
import app.backup.StringCallbackAction
import app.backup.StyledButtonContent
import app.backup.UriPickHandler
import app.backup.disablePluginAction
import app.plugin.PluginManager
import app.skill.SkillManifest
import app.theme.ThemeColors
import kotlinx.coroutines.launch

/**
 * Shared composables and small state helpers. The plugin market (the Panel tab) is built from
 * pluginTabScreen, pluginGroupList, pluginItemCard and pluginDetailSheet.
 */
object AppComposables {

    @JvmStatic fun getPauseIcon(): ImageVector = Icons.Filled.Pause

    @JvmStatic fun getPlayArrowIcon(): ImageVector = Icons.Filled.PlayArrow

    @JvmStatic val fullscreenIcon: ImageVector get() = Icons.Filled.Fullscreen

    /** True while the state holds true, e.g. a running job that a back or toggle click must wait for. */
    @JvmStatic fun isPlaceholderSet(state: MutableState<*>): Boolean = state.value == true

    /**
     * These helpers only read or write the given state, and any composable reading it recomposes.
     */
    @JvmStatic fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    /**
     * Only sets the int state; any scrolling is up to whatever observes it.
     */
    @JvmStatic fun scrollToPage(state: MutableIntState, page: Int) { state.intValue = page }

    @JvmStatic fun getBooleanValue(state: MutableState<Boolean>): Boolean = state.value

    /**
     * The fixed 56 dp label width lines up the values of stacked rows.
     */
    @Composable
    @JvmStatic
    fun labelValueRow(label: String, value: String) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.width(56.dp), color = ThemeColors.textMuted, style = MaterialTheme.typography.labelSmall)
            Text(value, color = ThemeColors.textPrimary, style = MaterialTheme.typography.bodySmall)
        }
    }

    @Composable
    @JvmStatic
    fun titleSubtitle(title: String, subtitle: String, modifier: Modifier) {
        Column(modifier = modifier) {
            Text(title, color = ThemeColors.textPrimary, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = ThemeColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }

    /**
     * selected only changes the text colour; the button stays clickable either way.
     */
    @Composable
    @JvmStatic
    fun loginOptionButton(text: String, selected: Boolean, onClick: () -> Unit) {
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(text, color = if (selected) ThemeColors.accent else ThemeColors.textSecondary)
        }
    }

    /**
     * When disabled, the label ignores clicks and shows in the muted colour.
     */
    @Composable
    @JvmStatic
    fun clickableLabel(text: String, enabled: Boolean, onClick: () -> Unit) {
        Text(
            text,
            modifier = Modifier.clickable(enabled = enabled, onClick = onClick).padding(4.dp),
            color = if (enabled) ThemeColors.accent else ThemeColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * The plugin market under the title [label]: the platform's plugin list (PluginSyncAction) in
     * groups, one switch per plugin (PluginToggleHandler), the detail sheet, the settings dialog
     * (BindScreen, saved by CachedActionContent) and uninstall. [action] runs after each refresh.
     */
    @Composable
    @JvmStatic
    fun pluginTabScreen(target: PluginManager, label: String, action: () -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // All of this state is remembered, so it survives recomposition but starts fresh when the
        // screen leaves the composition.
        val installedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
        val registered = remember { mutableStateOf(false) }
        val manifests = remember { mutableStateOf<List<SkillManifest>>(emptyList()) }
        val status = remember { mutableStateOf("") }
        val enabledStates = remember { mutableStateMapOf<String, Boolean>() }
        val moduleCount = remember { mutableIntStateOf(0) }
        val detail = remember { mutableStateOf<SkillManifest?>(null) }
        val editing = remember { mutableStateOf<SkillManifest?>(null) }
        val values = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
        val bindMsg = remember { mutableStateOf("") }
        val backupMsg = remember { mutableStateOf("") }
        // Tapping refresh bumps this counter, which restarts the keyed effect below.
        val refreshes = remember { mutableIntStateOf(0) }
        // Creates a .docx document. The import call below passes the same values in another order,
        // which picks a different UriPickHandler constructor.
        val exportLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        ) { uri -> UriPickHandler(scope, target, backupMsg, context).invoke(uri) }
        val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            UriPickHandler(scope, context, target, backupMsg).invoke(uri)
        }
        // Runs on first composition and again after each refresh tap; a new tap cancels a run
        // still in progress. The collector, then the sync, then action run in that order, each
        // after the one before returns.
        LaunchedEffect(refreshes.intValue) {
            ModuleToggleCollector(target.aiService, installedIds, enabledStates, moduleCount).collect()
            PluginSyncAction(target, installedIds, registered, manifests, status).execute()
            action()
        }
        // Keyed on target, so the handlers are rebuilt only when the manager changes.
        val onToggle = remember(target) { PluginToggleHandler(scope, enabledStates, target, context) }
        val configurable = remember(target) { PluginActionHandler(target, 0) }
        Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, color = ThemeColors.textPrimary, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { refreshes.intValue++ }) { Text("刷新", color = ThemeColors.accent) }
            }
            // The sync reports an empty list through status "empty", which shows the message; the
            // list below is still composed.
            if (status.value == "empty") Text("暂无可用插件", color = ThemeColors.textMuted, style = MaterialTheme.typography.bodySmall)
            pluginGroupList(
                manifests.value.map { it.toSkillPlugin() },
                { id -> enabledStates[id] == true },
                { id -> configurable(id) == true },
                onToggle,
                { id -> detail.value = manifests.value.find { it.id == id } },
                { id ->
                    val m = manifests.value.find { it.id == id }
                    // The plugin's stored config values are turned into strings for editing, or an
                    // empty map when it has none; both messages are cleared so the dialog opens
                    // without stale text.
                    values.value = target.audioPlayer.configs[id]?.mapValues { it.value.toString() } ?: emptyMap()
                    bindMsg.value = ""
                    backupMsg.value = ""
                    editing.value = m
                },
                { id ->
                    scope.launch { disablePluginAction(enabledStates, id, target, enabledStates[id] == true, installedIds) }
                },
            )
        }
        // The detail dialog shows while detail is non-null, and closing it sets detail back to
        // null.
        detail.value?.let { m -> pluginDetailSheet(m) { detail.value = null } }
        // The settings dialog is tied to editing the same way; confirm and dismiss both get close.
        editing.value?.let { m ->
            val close = { editing.value = null }
            AlertDialog(
                onDismissRequest = close,
                title = { PluginTitleContent(m, 1)() },
                text = {
                    BindScreen(8.dp, m, m.id, values, bindMsg, scope, target, context, backupMsg, exportLauncher, importLauncher)
                },
                confirmButton = { CachedActionContent(values, context, close, m.id, target, m)() },
                dismissButton = { StyledButtonContent(close, 2)() },
                containerColor = ThemeColors.surface,
            )
        }
    }

    /** The plugins grouped by category, each group under its category name. */
    @Composable
    @JvmStatic
    internal fun pluginGroupList(
        items: List<SkillPlugin>,
        isEnabled: (String) -> Boolean,
        isConfigurable: (String) -> Boolean,
        onToggle: (String, Boolean) -> Unit,
        onOpen: (String) -> Unit,
        onConfigure: (String) -> Unit,
        onUninstall: (String) -> Unit,
    ) {
        // groupBy keeps the categories in the order their first plugin appears.
        val groups = items.groupBy { it.category }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            groups.forEach { (category, plugins) ->
                item(key = "group-$category") {
                    Text(category, color = ThemeColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                }
                items(plugins, key = { it.id }) { plugin ->
                    val on = isEnabled(plugin.id)
                    // The switch is passed in as content, so the card does not need to know the
                    // toggle state itself.
                    pluginItemCard(
                        plugin, on, isConfigurable(plugin.id),
                        { Switch(checked = on, onCheckedChange = { onToggle(plugin.id, it) },
                            colors = SwitchDefaults.colors(checkedThumbColor = ThemeColors.accent, checkedTrackColor = ThemeColors.accent.copy(alpha = 0.4f))) },
                        onOpen, onConfigure, onUninstall, Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }

    /**
     * One plugin: icon, name and description (a click opens its details), its switch, and while it
     * is on, the settings button (when [configurable]) and uninstall.
     */
    @Composable
    @JvmStatic
    internal fun pluginItemCard(
        item: SkillPlugin,
        enabled: Boolean,
        configurable: Boolean,
        content: @Composable () -> Unit,
        onOpen: (String) -> Unit,
        onConfigure: (String) -> Unit,
        onUninstall: (String) -> Unit,
        modifier: Modifier,
    ) {
        // A click anywhere on the card, apart from its buttons and switch, raises the plugin id to
        // onOpen.
        Card(
            modifier = modifier.clickable(onClick = StringCallbackAction(onOpen, item, 0)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = ThemeColors.surface),
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(item.icon, contentDescription = null, tint = item.accent, modifier = Modifier.size(28.dp))
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.name, color = ThemeColors.textPrimary, style = MaterialTheme.typography.titleSmall)
                        Text(item.desc, color = ThemeColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                    }
                    content()
                }
                // Settings and uninstall appear only while the plugin is switched on, and settings
                // only when it is configurable.
                if (enabled) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (configurable) {
                            TextButton(onClick = StringCallbackAction(onConfigure, item, 1)) { Text("设置", color = ThemeColors.accent) }
                        }
                        TextButton(onClick = StringCallbackAction(onUninstall, item, 2)) { Text("卸载", color = ThemeColors.danger) }
                    }
                }
            }
        }
    }

    /** The details of one plugin in a dialog, closed by [onDismiss]. */
    @Composable
    @JvmStatic
    fun pluginDetailSheet(manifest: SkillManifest, onDismiss: () -> Unit) {
        // Read-only details, with a single button that closes the dialog.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { PluginTitleContent(manifest, 0)() },
            text = { PluginInfoCard(8f, manifest) },
            confirmButton = { StyledButtonContent(onDismiss, 0)() },
            containerColor = ThemeColors.surface,
        )
    }
}

/** The market's view of a manifest. */
internal fun SkillManifest.toSkillPlugin(): SkillPlugin =
    SkillPlugin(id, name, description, Icons.Filled.Extension, ThemeColors.accent, category)
