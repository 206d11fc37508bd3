/*
 * Buys the pack_energy plugin with coins when it is not already owned, downloads its archive on
 * the IO dispatcher, and turns it into a new companion skin. The manifest supplies the label, and
 * the first image entry in the zip supplies the picture. Each outcome, from a failed purchase to
 * addSkin's own result, reaches the caller as one string through onResult.
 */
package app.settings

import app.companion.CompanionManager
import app.api.ApiClient
import app.plugin.PackDownloadSource
import kotlinx.coroutines.CoroutineScope
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadSkinPackJob(
    private val brain: ApiClient,
    private val onResult: (String) -> Unit,
    private val packRepository: CompanionManager
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val owned = brain.getMyPluginIds()
        if ("pack_energy" !in owned) {
            brain.buySkill("pack_energy", payCoin = true).onFailure {
                val reason = it.message ?: "失败"
                onResult("需600蜂币购买：$reason")
                // Returns from invoke itself, so a failed purchase is reported once and nothing is
                // downloaded.
                return
            }
            onResult("已用 600 蜂币购买，开始下载…")
        }
        val bytes = withContext(Dispatchers.IO) { PackDownloadSource(brain, "pack_energy").download() }
        val result = if (bytes == null) "下载皮肤包失败（请确认平台/网络）" else {
            var label = ""
            CompanionManager.readManifest(bytes)?.let { label = it.optString("label", "") }
            var png: ByteArray? = null
            // A zip read error raised before an image is read is swallowed here, which leaves png
            // null and produces the missing-image message.
            runCatching {
                val zin = ZipInputStream(ByteArrayInputStream(bytes))
                var ze = zin.nextEntry
                while (ze != null) {
                    if (!ze.isDirectory && (ze.name.endsWith(".png") || ze.name.endsWith(".jpg") ||
                            ze.name.endsWith(".jpeg") || ze.name.endsWith(".webp"))) {
                        // Only the first image entry is kept. The suffix check is case-sensitive,
                        // so an entry named photo.PNG is skipped.
                        png = zin.readBytes()
                        break
                    }
                    zin.closeEntry()
                    ze = zin.nextEntry
                }
                zin.close()
            }
            if (png == null) {
                "皮肤包无效：未找到图片资源"
            } else {
                packRepository.addSkin(
                    label = label.ifBlank { "机甲" },
                    pngBytes = png!!
                )
            }
        }
        onResult(result)
    }
}
