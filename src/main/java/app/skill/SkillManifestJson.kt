/*
 * Converts SkillManifest to and from JSON text using the kotlinx.serialization tree model. parse
 * reads each field leniently and falls back to defaults. toJson is an extension on SkillManifest
 * declared inside this object, so callers need the object in scope to use it.
 */
package app.skill

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object SkillManifestJson {

    fun parse(raw: String): SkillManifest? {
        // Any thrown error turns the whole result into null, for example a root that is not an
        // object, or an array where a primitive is read.
        return runCatching {
            val obj = Json.parseToJsonElement(raw).jsonObject
            // A missing or JSON-null id makes parse return null directly; this works because
            // runCatching is inline.
            val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return null
            val name = obj["name"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val description = obj["description"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val version = obj["version"]?.jsonPrimitive?.contentOrNull ?: "1.0.0"
            val author = obj["author"]?.jsonPrimitive?.contentOrNull ?: "TorlaNo 官方"
            val category = obj["category"]?.jsonPrimitive?.contentOrNull ?: "工具"
            val permissions = obj["permissions"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
            val config = obj["config"]?.jsonArray?.mapNotNull { element ->
                val child = element as? JsonObject ?: return@mapNotNull null
                SkillConfigItem(
                    key = child["key"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    label = child["label"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    type = child["type"]?.jsonPrimitive?.contentOrNull ?: "text",
                    defaultValue = child["default"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    options = child["options"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
                )
            }.orEmpty()
            // The cast makes a non-primitive price fall back to 0.0. String content is parsed too,
            // so "9.9" gives 9.9 and "abc" gives 0.0.
            val price = (obj["price"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() ?: 0.0
            val assetsUrl = obj["assetsUrl"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // A non-integer value such as 1.5 fails toLongOrNull and falls back to the 64 MiB
            // default.
            val maxAssetBytes = obj["maxAssetBytes"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
                ?: (64L * 1024 * 1024)
            // code may hold a string or any JSON structure; objects and arrays are kept as their
            // JSON text.
            val code = when (val codeEl = obj["code"]) {
                null -> ""
                is JsonPrimitive -> codeEl.contentOrNull.orEmpty()
                else -> codeEl.toString()
            }
            val routingKeywords = obj["routingKeywords"]?.jsonArray
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                .orEmpty()
            SkillManifest(
                id = id,
                name = name,
                description = description,
                version = version,
                author = author,
                category = category,
                permissions = permissions,
                config = config,
                price = price,
                assetsUrl = assetsUrl,
                code = code,
                routingKeywords = routingKeywords,
                maxAssetBytes = maxAssetBytes,
            )
        }.getOrNull()
    }

    fun SkillManifest.toJson(): String {
        return buildJsonObject {
            put("id", id)
            put("name", name)
            put("description", description)
            put("version", version)
            put("author", author)
            put("category", category)
            put("price", price)
            // A blank assetsUrl is omitted, and parse reads the missing key back as an empty
            // string.
            if (!assetsUrl.isBlank()) put("assetsUrl", assetsUrl)
            put("maxAssetBytes", maxAssetBytes)
            putJsonArray("permissions") { ManifestArrayWriter(this@toJson, 0)(this) }
            putJsonArray("config") { ManifestArrayWriter(this@toJson, 1)(this) }
            // Code that parses as JSON is embedded as a value, so {"a":1} becomes a nested object.
            // Anything else, such as plain script text, is written as a string, and blank code is
            // left out entirely.
            if (code.isNotBlank()) {
                runCatching { put("code", Json.parseToJsonElement(code)) }
                    .onFailure { put("code", JsonPrimitive(code)) }
            }
            putJsonArray("routingKeywords") { ManifestArrayWriter(this@toJson, 2)(this) }
        }.toString()
    }
}
