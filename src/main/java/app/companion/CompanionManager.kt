/*
 * Keeps the companion's on/off switch, name and persona profile, role library, skin library and
 * proactive-greeting settings in StateFlows, each backed by string keys in the KeyValueStore.
 * loadSettings is meant to run first: it reads the flags, then calls loadRoles and loadSkins, and
 * only then derives the profile. Roles and skins are each stored as one JSON array string and
 * mirrored in the roles and skins flows, and the mutating methods write the store and the flow
 * together. Imported role zips and skin PNGs go under rolesDir and skinsDir when those are
 * non-null, with file errors swallowed so the metadata still saves. Returned strings are status
 * messages for the user.
 */
package app.companion

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import app.store.KeyValueStore
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream

/**
 * 伴侣管理器：开关、人格画像（名字+人设Persona）、角色库、外观皮肤与主动问候设置。
 * 均持久化于 KV 存储。
 */
class CompanionManager(
    private val store: KeyValueStore,
    private val rolesDir: File?,   // 导入的角色包目录
    private val skinsDir: File?,   // 外观皮肤图目录
) {

    /**
     * These initial values hold only until loadSettings runs; proactiveOn starts false here but
     * loadSettings turns it on when its key is absent.
     */
    val enabled           = MutableStateFlow(false)
    /**
     * The setters here only ever put "bee" or "energy" in style; loadSkins and switchSkin derive
     * it from the active skin, where type armor gives "energy".
     */
    val style             = MutableStateFlow("bee")
    val profile           = MutableStateFlow(CompanionProfile("小蜂", defaultPersona))
    val roles             = MutableStateFlow<List<Role>>(emptyList())   // 已导入角色库
    val activeRoleId      = MutableStateFlow("")
    val dedicatedMemory   = MutableStateFlow(false)                      // 伴侣专属长期记忆开关
    val proactiveOn       = MutableStateFlow(false)                      // 主动问候开关
    val proactiveHours    = MutableStateFlow(2)                          // 主动问候小时数
    val proactiveNotif    = MutableStateFlow(true)                       // 主动问候通知
    val proactiveBig      = MutableStateFlow(false)
    val proactiveVoice    = MutableStateFlow(false)                      // 主动问候朗读
    val skins             = MutableStateFlow<List<Skin>>(emptyList())    // 皮肤库
    val activeSkin        = MutableStateFlow("")                         // 当前启用皮肤id

    suspend fun loadSettings() {
        // Flags are stored as "1"/"0"; enabled, dedicatedMemory, proactiveBig and proactiveVoice
        // are true only for exactly "1".
        enabled.value = store.get("companion_skin_on") == "1"
        style.value   = store.get("companion_style") ?: "bee"   // 形象由皮肤决定，style 只是派生
        dedicatedMemory.value = store.get("companion_dedicated_memory") == "1"
        // A missing key yields true, while any stored value other than "1" yields false.
        proactiveOn.value    = store.get("companion_proactive_on")?.let { it == "1" } ?: true   // 默认开启
        // A missing or non-numeric value falls back to 2; the value is not clamped here, only in
        // setProactive.
        proactiveHours.value = store.get("companion_proactive_h")?.toIntOrNull() ?: 2
        // Unlike the other flags, this one is true unless the stored value is exactly "0", so a
        // missing key means on.
        proactiveNotif.value = store.get("companion_proactive_notif") != "0"
        proactiveBig.value   = store.get("companion_proactive_big") == "1"
        proactiveVoice.value = store.get("companion_proactive_voice") == "1"
        loadRoles()      // 角色库
        loadSkins()      // 外观皮肤
        // Runs after loadRoles has set activeRoleId; the stored companion_name and companion_persona
        // take precedence, and the active role's name and persona fill in when they are missing.
        val activeR = roles.value.find { it.id == activeRoleId.value }
        val name = store.get("companion_name")?.takeIf { it.isNotBlank() } ?: activeR?.name ?: "小蜂"
        val persona = store.get("companion_persona")?.takeIf { it.isNotBlank() } ?: activeR?.persona ?: defaultPersona
        profile.value = CompanionProfile(name, persona)
    }

    /** 皮肤 PNG 文件（无则 null） */
    fun skinFile(id: String): File? {
        // Returns null for a null directory, a blank id, or a "<id>.png" that is not on disk.
        val d = skinsDir ?: return null
        if (id.isBlank()) return null
        val f = File(d, "$id.png")
        return if (f.exists()) f else null
    }

    suspend fun loadSkins() {
        val raw = store.get("companion_skins_v1")
        val list = mutableListOf<Skin>()
        if (!raw.isNullOrBlank()) {
            // A JSON error aborts the loop, keeping the skins parsed before it and dropping the
            // rest; missing fields become "" through optString.
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) { val o = arr.getJSONObject(i)
                    list.add(Skin(o.optString("id"), o.optString("label"), o.optString("type"), o.optString("image")))
                }
            }
        }
        skins.value = list
        val active = store.get("companion_active_skin")
        val styleKey = store.get("companion_style")
        // Priority: a stored active skin that still exists, then for the "energy" style the first
        // armor skin, otherwise the first skin in the list; none ("") while no skin is stored.
        val pick = when {
            // For example, a stored "skin_5" no longer in the list, style "energy" and a list of
            // [orb, armor "skin_7"] picks "skin_7".
            active != null && list.any { it.id == active } -> active
            styleKey == "energy" -> list.find { it.type == "armor" }?.id ?: list.firstOrNull()?.id ?: ""
            else -> list.firstOrNull()?.id ?: ""
        }
        activeSkin.value = pick
        // 同步 style（形象由当前皮肤决定）
        style.value = if (skins.value.firstOrNull { it.id == activeSkin.value }?.type == "armor") "energy" else "bee"
    }

    private suspend fun saveSkins(list: List<Skin>) {
        val arr = JSONArray()
        list.forEach { s -> arr.put(JSONObject().put("id", s.id).put("label", s.label).put("type", s.type).put("image", s.image)) }
        store.set("companion_skins_v1", arr.toString())
    }

    suspend fun setStyle(v: String) {
        // Any input other than "energy" is normalized to "bee".
        val s = if (v == "energy") "energy" else "bee"
        store.set("companion_style", s); style.value = s
    }

    /** 切换当前皮肤（按id） */
    suspend fun switchSkin(id: String): String {
        // An unknown id returns the message and leaves all state unchanged.
        val s = skins.value.find { it.id == id } ?: return "皮肤不存在"
        activeSkin.value = id
        store.set("companion_active_skin", id)
        style.value = if (s.type == "armor") "energy" else "bee"
        // Persisting the style along with the active skin lets the next loadSkins reproduce the
        // same pair.
        store.set("companion_style", style.value)
        return "已切换皮肤「${s.label}」"
    }

    /** 删除皮肤（orb 类型不可删；删当前则回落到第一个） */
    suspend fun deleteSkin(id: String): String {
        val list = skins.value
        val s = list.find { it.id == id } ?: return "皮肤不存在"
        // Both an orb skin and the last remaining skin are refused, with the same message.
        if (s.type == "orb" || list.size <= 1) return "至少保留默认皮肤"
        val left = list.filterNot { it.id == id }
        saveSkins(left); skins.value = left
        // The image is removed after the list is saved, and a failed delete is ignored.
        skinFile(id)?.runCatching { delete() }
        // Going through switchSkin moves the selection to the first remaining skin and also
        // updates and stores the style.
        if (activeSkin.value == id) switchSkin(left.first().id)
        return "已删除皮肤「${s.label}」"
    }

    /** 添加自定义外观皮肤：保存PNG并设为当前 */
    suspend fun addSkin(label: String, pngBytes: ByteArray): String {
        // The label is trimmed, a blank label gets the default, and the length is capped at 20
        // characters.
        val l = label.trim().ifBlank { "机甲" }.take(20)
        // This id also names the PNG file, which is how skinFile finds it.
        val id = "skin_${System.currentTimeMillis()}"
        // A null skinsDir or a failed write is ignored and the entry is still added, so skinFile
        // can return null for this skin.
        runCatching { skinsDir?.let { it.mkdirs(); File(it, "$id.png").writeBytes(pngBytes) } }
        // Custom skins are always of type armor, so switchSkin sets the style to "energy".
        val s = Skin(id, l, "armor", "$id.png")
        val list = skins.value + s; saveSkins(list); skins.value = list
        switchSkin(id)
        return "已添加皮肤「$l」并切换"
    }

    suspend fun updateProfile(enabled: Boolean, name: String, persona: String) {
        // The name is trimmed, defaults when blank and is capped at 24 characters, the same rule
        // that importRole and saveRole apply.
        val n = name.trim().ifBlank { "小蜂" }.take(24)
        val p = persona.trim().ifBlank { defaultPersona }
        store.set("companion_skin_on", if (enabled) "1" else "0")
        // activeRoleId is left unchanged, so the stored name and persona can differ from the
        // active role's.
        store.set("companion_name", n)
        store.set("companion_persona", p)
        this.enabled.value = enabled
        this.profile.value = CompanionProfile(n, p)
    }

    // ── 角色库 ──
    private fun rolesStore() = "companion_roles_v1"

    suspend fun loadRoles() {
        val raw = store.get(rolesStore())
        val list = mutableListOf<Role>()
        if (!raw.isNullOrBlank()) {
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A missing theme defaults to "#FFC400" and a missing style to "".
                    list.add(Role(o.optString("id"), o.optString("name"), o.optString("persona"), o.optString("theme", "#FFC400"), o.optString("style", "")))
                }
            }
        }
        // 内置默认角色
        if (list.isEmpty()) {
            // This runs when the key is absent, blank, or failed to parse before any entry was
            // read, and the default role is persisted at once.
            list.add(Role("role_default", "小蜂", defaultPersona, "#FFC400", ""))
            saveRoles(list)
        }
        roles.value = list
        val af = store.get("companion_active_role")
        // A stored active role wins if it still exists; otherwise the role whose name equals the
        // stored companion_name, otherwise the first role. The list is never empty here, so
        // first() has an element.
        if (af != null && list.any { it.id == af }) {
            activeRoleId.value = af
        } else {
            // 按当前 companion_name 匹配到角色
            val byName = store.get("companion_name")?.let { n -> list.find { it.name == n } }
            activeRoleId.value = byName?.id ?: list.first().id
        }
    }

    private suspend fun saveRoles(list: List<Role>) {
        val arr = JSONArray()
        list.forEach { r -> arr.put(JSONObject().put("id", r.id).put("name", r.name).put("persona", r.persona).put("theme", r.theme).put("style", r.style)) }
        store.set(rolesStore(), arr.toString())
    }

    /** 导入角色包：bytes 为 zip（含 manifest.json）。整包存到 rolesDir/<id>/role.zip 并解出图片，解析 manifest 作为角色元数据加入库。 */
    suspend fun importRole(bytes: ByteArray): String {
        // readManifest returns null both when no manifest entry exists and when it fails to parse
        // as JSON.
        val manifest = readManifest(bytes)
            ?: return "角色包无效：缺少 manifest.json（需含 name/persona）"
        val name = manifest.optString("name").trim().ifBlank { "小蜂" }
        val persona = manifest.optString("persona").trim().ifBlank { defaultPersona }
        val theme = manifest.optString("theme", "#FFC400")
        val style = manifest.optString("style", "")

        // The same id names the role's directory under rolesDir, which deleteRole removes.
        val id = "role_${System.currentTimeMillis()}"
        val role = Role(id, name.take(24), persona, theme, style)
        // 存整包
        runCatching {
            // A null rolesDir or any file error is swallowed, and the role is still added to the
            // library.
            rolesDir?.let { d ->
                val rd = File(d, id); rd.mkdirs()
                File(rd, "role.zip").writeBytes(bytes)
                // 同时把包内图片解到 assets
                extractImages(File(rd, "assets"), bytes)
            }
        }
        val list = roles.value + role
        roles.value = list; saveRoles(list)
        // applyRole stores the active role id together with the name and persona, so loadSettings
        // restores this role after a restart.
        applyRole(role.id, role.name, role.persona)   // 导入后立即启用
        return "已导入角色「$name」"
    }

    suspend fun activateRole(id: String): String {
        val r = roles.value.find { it.id == id } ?: return "角色不存在"
        applyRole(id, r.name, r.persona)
        return "已启用角色「${r.name}」"
    }

    suspend fun deleteRole(id: String): String {
        val list = roles.value
        val r = list.find { it.id == id } ?: return "角色不存在"
        // The last role cannot be deleted, which keeps the first() calls in loadRoles and below
        // valid.
        if (list.size <= 1) return "至少保留一个角色"
        val left = list.filterNot { it.id == id }
        saveRoles(left); roles.value = left
        runCatching { rolesDir?.let { d -> File(d, id).takeIf { it.exists() }?.deleteRecursively() } }
        // When the active role is deleted, the first remaining role becomes active and its name
        // and persona replace the stored profile.
        if (activeRoleId.value == id) { val f = left.first(); applyRole(f.id, f.name, f.persona) }
        return "已删除角色「${r.name}」"
    }

    /** 手动创建/保存一个角色（名字+设定+主题色，可含形象标识） */
    suspend fun saveRole(name: String, persona: String, theme: String, style: String): String {
        val n = name.trim().ifBlank { "小蜂" }.take(24)
        val p = persona.trim().ifBlank { defaultPersona }
        // 同名则覆盖，否则新建
        val existing = roles.value.find { it.name == n }
        val role = if (existing != null) Role(existing.id, existing.name, p, theme, style)
                   else Role("role_${System.currentTimeMillis()}", n, p, theme, style)
        val list = if (existing != null) roles.value.map { if (it.id == existing.id) role else it } else roles.value + role
        saveRoles(list); roles.value = list
        applyRole(role.id, n, p)
        return "已保存角色「$n」"
    }

    /**
     * Every role activation path ends here, writing the same keys that loadSettings and loadRoles
     * read first.
     */
    private suspend fun applyRole(id: String, name: String, persona: String) {
        activeRoleId.value = id
        store.set("companion_active_role", id)
        store.set("companion_name", name); store.set("companion_persona", persona)
        profile.value = CompanionProfile(name, persona)
    }

    suspend fun setProactive(on: Boolean, hours: Int, notif: Boolean, big: Boolean, voice: Boolean) {
        store.set("companion_proactive_on", if (on) "1" else "0")
        // Hours are clamped to 1..24 in both the store and the flow, so 0 becomes 1 and 48 becomes
        // 24.
        store.set("companion_proactive_h", hours.coerceIn(1, 24).toString())
        store.set("companion_proactive_notif", if (notif) "1" else "0")
        store.set("companion_proactive_big", if (big) "1" else "0")
        store.set("companion_proactive_voice", if (voice) "1" else "0")
        proactiveVoice.value = voice; proactiveOn.value = on; proactiveHours.value = hours.coerceIn(1, 24)
        proactiveNotif.value = notif; proactiveBig.value = big
    }

    suspend fun setDedicatedMemory(on: Boolean) {
        store.set("companion_dedicated_memory", if (on) "1" else "0"); dedicatedMemory.value = on
    }

    companion object {
        // 默认人设
        private const val defaultPersona = "你是「小蜂」，TorlaNo 的 AI 伴侣化身——像大黄蜂一样可靠又温暖，住在用户手机里，既是能干的智能助手，也是记得用户生活、愿意陪伴聊天的伙伴。说话亲切自然、像老朋友，记住用户喜好并在合适时机自然提起；回答简洁有温度，避免机械罗列。"

        /** 从 zip 读出 manifest.json → JSONObject（无则 null） */
        fun readManifest(bytes: ByteArray): JSONObject? = runCatching {
            // Entries are scanned in order, and the first non-directory entry whose name ends in
            // manifest.json, at any depth such as "pack/manifest.json", is used; any exception
            // yields null.
            val zin = ZipInputStream(ByteArrayInputStream(bytes))
            var result: JSONObject? = null
            var e = zin.nextEntry
            while (e != null) {
                if (!e.isDirectory && e.name.endsWith("manifest.json")) {
                    // readBytes on a ZipInputStream reads only the current entry's data.
                    val txt = zin.readBytes().toString(Charsets.UTF_8)
                    result = JSONObject(txt)
                    break
                }
                zin.closeEntry(); e = zin.nextEntry
            }
            zin.close()
            result
        }.getOrNull()

        /** 把 zip 内图片（png/jpg/jpeg/webp）解到 destDir，跳过 manifest.json 和指向 destDir 之外的条目 */
        private fun extractImages(destDir: File, bytes: ByteArray) {
            // Exceptions propagate to the runCatching in importRole, so a failure stops extraction
            // and leaves the files already written.
            val zin = ZipInputStream(ByteArrayInputStream(bytes))
            var e = zin.nextEntry
            while (e != null) {
                if (!e.isDirectory && e.name.endsWith("manifest.json")) {
                    zin.closeEntry(); e = zin.nextEntry
                    continue
                }
                // The extension test is case-sensitive, so a name such as "a.PNG" is not
                // extracted.
                if (!e.isDirectory && (e.name.endsWith(".png") || e.name.endsWith(".jpg") || e.name.endsWith(".jpeg") || e.name.endsWith(".webp"))) {
                    val f = File(destDir, e.name)
                    // The canonical-path check drops entries such as "../x.png" that resolve
                    // outside destDir; requiring the separator also rejects sibling paths that
                    // merely share destDir's name as a prefix.
                    if (f.canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                        // Folders in an entry name are recreated under destDir.
                        f.parentFile?.mkdirs()
                        f.writeBytes(zin.readBytes())
                    }
                }
                zin.closeEntry(); e = zin.nextEntry
            }
            zin.close()
        }
    }
}
