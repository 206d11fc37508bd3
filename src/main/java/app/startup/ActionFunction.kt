/*
 * Dispatches click handlers for several screens from one class. The integer kind picks a branch,
 * and the three untyped slots owner, value and target are cast to whatever that branch needs.
 * Instances are built with the arguments for their kind and then called with no arguments as a
 * plain () -> Unit. A slot of the wrong type therefore fails with a ClassCastException only when
 * the click runs.
 */
package app.startup

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import app.agent.MusicItem
import app.chat.MultiStepFunction
import app.plugin.PluginManager
import app.backup.BindStatusLoader
import app.skill.SkillConfigItem
import app.skill.SkillManifest
import app.backup.SkillPlugin
import app.audio.MusicPlayer
import app.hotspot.ui.pageAdvance
import app.member.MemberState
import app.ui.AppComposables
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handlers of several screens, chosen by kind
class ActionFunction(
    private val kind: Int, private val owner: Any?, private val value: Any?, private val target: Any?,
) : () -> Unit {
    override fun invoke() { when (kind) {
        // The TapCounted route bumps its counter before navigating, so the count includes the tap
        // that opens it.
        0 -> { val route = owner as ScreenRoute; if (route == ScreenRoute.TapCounted) { val count = target as MutableState<Int>; count.value = count.value + 1 }; (value as NavController).navigate(route.route) { MultiStepFunction(3, route)(this) } }
        1 -> { (owner as CoroutineScope).launch { @Suppress("UNCHECKED_CAST") pageAdvance(value as List<Any?>, target as MutableIntState) } }
        // Target is the playing flag: true pauses, and false starts playing the given item.
        2 -> { val y = owner as MusicPlayer; if ((target as MutableState<Boolean>).value) y.pause() else y.play(value as MusicItem) }
        // Ignored while the placeholder is set. Otherwise it clears the owner state and steps back
        // one page, e.g. index 3 scrolls to page 2.
        3 -> { if (!AppComposables.isPlaceholderSet(target as MutableState<*>)) { (owner as MutableState<Any?>).value = null; val index = value as MutableIntState; AppComposables.scrollToPage(index, index.intValue - 1) } }
        4 -> { if (!AppComposables.isPlaceholderSet(target as MutableState<*>)) { (owner as MutableState<Any?>).value = null; (value as MutableState<Boolean>).let { it.value = !AppComposables.getBooleanValue(it) } } }
        // If the clipboard service is missing, the copy is skipped, but the confirmation message
        // with the invite code is still passed to target.
        5 -> { val cm = (owner as Context).getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager; val m = value as MemberState; cm?.setPrimaryClip(ClipData.newPlainText("sampleapp", m.inviteCode)); @Suppress("UNCHECKED_CAST") (target as (String) -> Unit)("邀请码已复制：${m.inviteCode}") }
        6 -> { (target as MutableState<Boolean>).value = true; (value as MutableState<String>).value = (owner as State<String>).value }
        7 -> { (target as MutableState<String>).value = owner as String; (value as MutableIntState).intValue = 0 }
        // The status text is set before the loader starts, and the loader receives the same state
        // object.
        8 -> { (target as MutableState<String>).value = "正在检查绑定状态…"; (owner as CoroutineScope).launch { BindStatusLoader(value as PluginManager, target).run() } }
        // Adding a pair replaces any entry with the same key. Assigning a new map lets observers
        // of the state see the change.
        9 -> { val skill = owner as SkillConfigItem; val values = value as String; @Suppress("UNCHECKED_CAST") val current = target as MutableState<Map<String, String>>; current.value = current.value + (skill.key to values) }
        else -> { (value as MutableState<SkillManifest?>).value = (target as MutableState<List<SkillManifest>>).value.find { it.id == (owner as SkillPlugin).id } }
    } }
}
