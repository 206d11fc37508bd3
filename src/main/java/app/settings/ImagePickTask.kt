/*
 * Loads the picked image's bytes from its Uri and registers them as a new skin, then passes the
 * resulting text to the callback.
 */
package app.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.companion.CompanionManager
import kotlinx.coroutines.CoroutineScope

/** 读取所选图片并作为新皮肤添加。 */
class ImagePickTask(private val callback: (String) -> Unit, private val engine: CompanionManager, private val ctx: Context, private val uri: Uri, private val skins: MutableState<List<*>>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    // A thrown error or a null stream gives null.
    val bytes2 = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    // The name counts up from the skin list size: one skin gives 机甲2.
    val msg = if (bytes2 == null) "读取图片失败"
    else engine.addSkin("机甲${skins.value.size + 1}", bytes2)
    callback(msg)
}
}
