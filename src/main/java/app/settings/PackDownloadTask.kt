/*
 * Makes sure the pack_xiaoai plugin is owned, buying it if needed. It then downloads the pack off
 * the main thread and imports it as a role, reporting each step through the callback.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import app.companion.CompanionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.plugin.PackDownloadSource
import app.api.ApiClient

/** 未拥有角色包时先用 600 蜂币购买，再在 Dispatchers.IO 上下载并导入。 */
class PackDownloadTask(private val renderer: CompanionManager, private val callback: (String) -> Unit, private val engine: ApiClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    if (!engine.getMyPluginIds().contains("pack_xiaoai")) {
        val r = engine.buySkill("pack_xiaoai", true)
        // On purchase failure, the exception message, or 失败 if there is none, is reported and
        // nothing is downloaded.
        if (r.isFailure) return callback("需600蜂币购买：${r.exceptionOrNull()?.message ?: "失败"}")
        callback("已用 600 蜂币购买，开始下载…")
    }
    val bytes = withContext(Dispatchers.IO) {
        PackDownloadSource(engine, "pack_xiaoai").download()
    }
    val msg = if (bytes == null) "下载角色包失败（请确认平台/网络）" else renderer.importRole(bytes)
    callback(msg)
}
}
