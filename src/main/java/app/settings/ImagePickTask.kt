package app.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.companion.CompanionManager
import kotlinx.coroutines.CoroutineScope

/** 读取所选图片并作为新皮肤添加。 */
suspend fun CoroutineScope.imagePickTask(callback: (String) -> Unit, engine: CompanionManager, ctx: Context, uri: Uri, skins: MutableState<List<*>>) {
    // Any exception while opening or reading, or a null stream, gives null.
    val bytes2 = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    val msg = if (bytes2 == null) "读取图片失败"
    else engine.addSkin("机甲${skins.value.size + 1}", bytes2)
    callback(msg)
}
