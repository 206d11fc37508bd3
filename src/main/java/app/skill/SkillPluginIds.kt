/*
 * Maps "skplug-" style identifiers to built-in skill names through a fixed table and returns
 * unknown ones unchanged. It also rewrites the "id" field of a JSON meta object, returning the
 * original text when parsing fails.
 */
package app.skill

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * 内置技能 ID 的别名解析，以及 meta JSON 中 id 字段的重写。
 */
object SkillPluginIds {

    /**
     * Any id absent from idAliases comes back as given, so "skplug-99" stays "skplug-99".
     */
    fun resolveName(old: String): String =
        idAliases[old] ?: if (old.startsWith("skplug-")) old else old

    /**
     * Keys are matched exactly with no prefix logic: "skplug-1" gives "web_search", but
     * "skplug-01" is unchanged.
     */
    val idAliases = mapOf(
        "skplug-1" to "web_search", "skplug-2" to "memory", "skplug-3" to "humor",
        "skplug-4" to "phone_control", "skplug-5" to "voice", "skplug-6" to "sms",
        "skplug-7" to "contacts", "skplug-8" to "call_log", "skplug-9" to "calendar",
        "skplug-10" to "lunar", "skplug-11" to "location", "skplug-12" to "alarm",
        "skplug-13" to "recorder", "skplug-14" to "notes", "skplug-15" to "gallery",
        "skplug-16" to "events", "skplug-17" to "mihome", "skplug-18" to "weather",
        "skplug-19" to "reminder", "skplug-20" to "pc_remote", "skplug-21" to "auto_confirm",
        "skplug-22" to "camera_eye", "skplug-hotspot" to "hotspot", "skplug-music" to "music",
        "skplug-video" to "video", "skplug-wps" to "wps_office",
        "skplug-qqmusic" to "qqmusic", "skplug-211" to "companion",
        "skplug-airi-companion" to "airi_companion"
    )

    /**
     * All keys are copied, then put overwrites an existing "id" or adds a missing one. Input that
     * is not a JSON object makes jsonObject throw, so rawMeta is returned. The output is compact
     * JSON, so the input's whitespace is not kept.
     */
    fun replaceMetaId(rawMeta: String, newId: String): String = runCatching {
        val source = Json.parseToJsonElement(rawMeta).jsonObject
        buildJsonObject {
            for ((k, v) in source) put(k, v)
            put("id", newId)
        }.toString()
    }.getOrElse { rawMeta }
}
