/*
 * Keeps each plugin's unpacked asset files in its own subdirectory of rootDir, named through
 * sanitizeId. installPlugin unpacks an in-memory zip into a timestamped temporary sibling
 * directory and checks that the entry file exists there. It then moves any old directory aside as
 * a backup and renames the temporary directory into place. uninstall deletes the directory along
 * with leftover temporary and backup directories. Both methods run under one lock, while
 * resolveAsset and hasAsset read without it, and every path is checked against its root by
 * canonical form through isWithin.
 */
package app.skill

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipInputStream
import kotlin.concurrent.withLock

/**
 * 插件资产包存储：每个插件 ID 一个隔离目录，安装时先解压到临时目录再整体替换。
 */
class PluginAssetStore(
    private val rootDir: File
) {
    /**
     * Serialises installPlugin and uninstall on this instance, so their rename and delete steps on
     * the shared root never interleave.
     */
    private val lock = ReentrantLock()

    fun pluginDir(id: String): File {
        // Only rootDir is created here; the plugin directory itself may not exist yet, and
        // sanitizeId throws for an invalid id.
        if (!rootDir.exists()) rootDir.mkdirs()
        return File(rootDir, sanitizeId(id))
    }

    fun resolveAsset(id: String, relativePath: String): File? {
        // Any exception, including sanitizeId rejecting the id or canonicalFile failing, turns
        // into a null result rather than propagating.
        return runCatching {
            val root = pluginDir(id).canonicalFile
            // canonicalFile collapses ".." segments, so "a/../../x" resolves outside root and is
            // rejected below.
            val target = File(root, relativePath.replace('\\', '/')).canonicalFile
            // The trailing separator stops a sibling such as "demo2" from passing the prefix test
            // for root "demo".
            val rootPath = root.path + File.separator
            // 拒绝越出插件目录的路径
            if (target.path != root.path && !target.path.startsWith(rootPath)) return null
            // A path equal to root is a directory, so it is also rejected here.
            if (!target.isFile) return null
            target
        }.getOrNull()
    }

    fun hasAsset(id: String, relativePath: String): Boolean =
        resolveAsset(id, relativePath) != null

    /**
     * Returns the absolute path of the installed directory; maxBytes limits both the total
     * unpacked size and each single file, and blank arguments fail before the lock is taken.
     */
    fun installPlugin(
        id: String,
        zipBytes: ByteArray,
        entry: String,
        maxBytes: Long
    ): Result<String> {
        if (id.isBlank()) return Result.failure(IllegalArgumentException("插件 ID 为空"))
        if (entry.isBlank()) return Result.failure(IllegalArgumentException("插件入口为空"))
        if (zipBytes.isEmpty()) return Result.failure(IllegalArgumentException("插件资产包为空"))
        return lock.withLock {
            // Non-null only while a temporary directory exists that has not yet become the target,
            // so onFailure deletes nothing that is already installed.
            var tmpDir: File? = null
            runCatching {
                if (!rootDir.exists()) rootDir.mkdirs()
                val rootCanon = rootDir.canonicalFile
                // canonicalFile resolves symbolic links, so an existing plugin directory that
                // links outside the root fails the check.
                val target = File(rootCanon, sanitizeId(id)).canonicalFile
                requireWithin(rootCanon, target)
                val tmp = File(rootCanon, ".tmp-${sanitizeId(id)}-${System.currentTimeMillis()}").canonicalFile
                requireWithin(rootCanon, tmp)
                // 清理该插件遗留的临时目录和备份目录
                rootCanon.listFiles()?.filter {
                    it.name.startsWith(".tmp-${sanitizeId(id)}-") ||
                        it.name.startsWith(".bak-${sanitizeId(id)}-")
                }?.forEach { it.deleteRecursively() }
                // Clears a directory left with the same millisecond name before it is recreated
                // empty.
                tmp.deleteRecursively()
                tmp.mkdirs()
                tmpDir = tmp
                var written = 0L
                // 限制条目数量、总解压体积和单文件体积
                var fileCount = 0
                ZipInputStream(ByteArrayInputStream(zipBytes).buffered()).use { zis ->
                    while (true) {
                        val ze = zis.nextEntry ?: break
                        // The count rises before the directory test, so directory entries also
                        // count towards the 4096 limit.
                        fileCount++
                        if (fileCount > 4096) throw IllegalArgumentException("资产包文件数量异常")
                        // Directories are not created from their entries; parentFile.mkdirs below
                        // creates them from file paths.
                        if (ze.isDirectory) { zis.closeEntry(); continue }
                        // Trimming slashes makes absolute names relative, so "/img/a.png" becomes
                        // "img/a.png".
                        val rel = ze.name.replace('\\', '/').trim('/')
                        if (rel.isBlank() || rel.contains("../") || rel.startsWith("..")) {
                            throw IllegalArgumentException("资产包路径非法")
                        }
                        // This second, canonical check backs up the string test above, for example
                        // for names ending in "/..".
                        val out = File(tmp, rel).canonicalFile
                        requireWithin(tmp, out)
                        out.parentFile?.mkdirs()
                        var entryBytes = 0L
                        // Each entry opens its file fresh, so a later entry with the same name
                        // replaces the earlier one's content.
                        out.outputStream().buffered().use { os ->
                            val buf = ByteArray(32 * 1024)
                            while (true) {
                                val r = zis.read(buf)
                                if (r < 0) break
                                written += r
                                entryBytes += r
                                // The check runs before the write, so the chunk that crosses the
                                // limit is never written; with maxBytes 1000, a 600-byte file
                                // followed by another trips once the running total reaches 1200.
                                if (written > maxBytes || entryBytes > maxBytes) {
                                    throw IllegalArgumentException("资产包解压体积超限")
                                }
                                os.write(buf, 0, r)
                            }
                        }
                        zis.closeEntry()
                    }
                }
                val entryPath = entry.replace('\\', '/')
                val entryFile = File(tmp, entryPath).canonicalFile
                requireWithin(tmp, entryFile)
                // A directory or a missing file at the entry path both fail here, before the old
                // install is touched.
                if (!entryFile.isFile) throw IllegalArgumentException("资产包缺少入口 $entry")
                // 先把旧目录改名为备份再替换，替换失败时还原
                val backup = File(rootCanon, ".bak-${sanitizeId(id)}-${System.currentTimeMillis()}").canonicalFile
                requireWithin(rootCanon, backup)
                // With no old directory, no backup is made; a failed rename aborts before anything
                // is replaced, and onFailure removes the temporary directory.
                if (target.exists() && !target.renameTo(backup)) {
                    throw IllegalStateException("旧插件资产备份失败")
                }
                try {
                    if (!tmp.renameTo(target)) throw IllegalArgumentException("插件资产落盘失败")
                    // After the rename the temporary directory has become target, so onFailure
                    // must no longer delete it.
                    tmpDir = null
                    backup.deleteRecursively()
                } catch (t: Throwable) {
                    // Removes any partial target and restores the backup, then rethrows so the
                    // Result is a failure and a still-set tmpDir is deleted.
                    target.deleteRecursively()
                    if (backup.exists()) backup.renameTo(target)
                    throw t
                }
                target.absolutePath
            }.onFailure {
                if (tmpDir != null) tmpDir!!.deleteRecursively()
            }
        }
    }

    /**
     * Returns true only when the directory is gone afterwards; the temporary and backup cleanup
     * runs only if the containment check and deletion succeed, and an invalid id throws from
     * sanitizeId.
     */
    @Throws(IOException::class)
    fun uninstall(id: String): Boolean {
        return lock.withLock {
            if (!rootDir.exists()) rootDir.mkdirs()
            val rootCanon = rootDir.canonicalFile
            val target = File(rootCanon, sanitizeId(id)).canonicalFile
            isWithin(rootCanon, target) &&
                (!target.exists() || target.deleteRecursively()) &&
                run {
                    rootCanon.listFiles()?.filter {
                        it.name.startsWith(".tmp-${sanitizeId(id)}-") ||
                            it.name.startsWith(".bak-${sanitizeId(id)}-")
                    }?.forEach { it.deleteRecursively() }
                    !target.exists()
                }
        }
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun requireWithin(root: File, target: File) {
            if (!isWithin(root, target)) throw IllegalArgumentException("资产路径越界")
        }

        @JvmStatic
        @Throws(IOException::class)
        fun isWithin(root: File, target: File): Boolean {
            val rootPath = root.canonicalFile.path
            val targetPath = target.canonicalFile.path
            return targetPath == rootPath || targetPath.startsWith(rootPath + File.separator)
        }

        // 只保留 A-Za-z0-9._-，其余替换为 _；拒绝空值、"." 和 ".."
        @JvmStatic
        fun sanitizeId(id: String): String {
            val s = id.trim().replace(Regex("[^A-Za-z0-9._-]"), "_")
            if (s.isBlank() || s == "." || s == "..") throw IllegalArgumentException("插件 ID 非法")
            return s
        }
    }
}
