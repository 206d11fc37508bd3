package app.assistant

import java.util.regex.Pattern
import api.LlmClient2
import app.command.CommandRouter
import app.plugin.LoadStateAction
import app.plugin.ResolveNameAction
import app.prefs.ActionLambda
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class HttpTool(
  private val http: LlmClient2,
  private val capability: CommandRouter,
  private val name: String,
  private val description: String,
  private val rule: JsonObject,
  private val dispatcher: ActionLambda,
  private val mapper: ResolveNameAction,
  private val callback: LoadStateAction,
  logFn: ActionLambda,
  private val entries: List<String>,
) : BridgeClient {

  private val logger: ActionLambda = logFn

  private val json = Json { ignoreUnknownKeys = true }

  override fun buildToolSpec(): ToolSpecDraft {
    val rawKeywords = rule["routingKeywords"]?.jsonArray ?: JsonArray(emptyList())
    val keywords = rawKeywords.mapNotNull { item ->
      item.jsonPrimitive.contentOrNull
    }
    // Entries come before keywords, and distinct keeps the first of each duplicate.
    val triggers = (entries + keywords).distinct()

    val jsonSchema = buildJsonObject {
      put("type", "object")
      putJsonObject("properties") {
        (rule["properties"] as? JsonObject)?.forEach { (key, value) ->
          put(key, value)
        }
      }
    }

    return ToolSpecDraft(name, description, jsonSchema, triggers)
  }

  companion object {
    // Applied in order, after the CDATA markers are removed
    private val CLEAN_REGEXES: List<Pair<Regex, String>> = listOf(
      Regex("</?[a-zA-Z][^>]*>") to "",           // strip html tags
      Regex("&nbsp;|&ensp;") to " ",              // non-breaking spaces
      Regex("&amp;") to "&",
      Regex("&lt;") to "<",
      Regex("&gt;") to ">",
      Regex("&quot;") to "\"",
      Regex("&#0183;") to "·",
    )

    fun cleanHtml(html: String): String {
      // CDATA markers go first because the tag pattern needs a letter after "<" and would leave
      // "<![CDATA[" in place.
      var result = html.replace("<![CDATA[", "").replace("]]>", "")
      for ((pat, rep) in CLEAN_REGEXES) {
        // Tags are stripped before entities are decoded, so an escaped "&lt;b&gt;" survives as
        // literal "<b>".
        result = result.replace(pat, rep)
      }
      // decimal and hexadecimal character references
      result = Regex("&#(\\d+);").replace(result) {
        // A number too large for Int fails toIntOrNull, and the reference is then kept unchanged.
        it.groupValues[1].toIntOrNull()?.toChar()?.toString() ?: it.value
      }
      result = Regex("&#x([0-9a-fA-F]+);").replace(result) {
        it.groupValues[1].toIntOrNull(16)?.toChar()?.toString() ?: it.value
      }
      // Runs after decoding, so spaces from &nbsp; and &ensp; collapse too.
      result = result.replace(Regex("\\s+"), " ")          // collapse whitespace
      return result.trim()
    }

    private fun extractTagContent(html: String, tag: String): String {
      val pattern = Regex("<$tag>([\\s\\S]*?)</$tag>", RegexOption.IGNORE_CASE)
      return pattern.find(html)?.groupValues?.get(1) ?: ""
    }

    // Readable text of the first <p class="...className...">…</p>, followed by the title="…" attributes inside it
    fun extractParagraphByClass(html: String, className: String): String {
      // Quoting makes regex metacharacters in className match literally.
      val patternClass = Pattern.quote(className)
      val pClass = Regex("<p[^>]*class=\"[^\"]*\\b" + patternClass + "\\b[^\"]*\"[^>]*>([\\s\\S]*?)</p>", RegexOption.IGNORE_CASE)
      val block = pClass.find(html)?.groupValues?.get(1) ?: ""
      val cb = cleanHtml(block)

      // title="..."
      val titleAttr = Regex("title=\"([^\"]+)\"").findAll(block)
        .map { it.groupValues[1] }
        .filter { !cb.contains(it) }
        .toList()
        .joinToString(" ")
      return (cb + " " + titleAttr).trim()
    }

    private fun resolveTab(params: JsonObject): String {
      val tab = params["tab"]?.jsonPrimitive
      // Order is "tab", then the first parameter value, then "0". A non-primitive value throws.
      return tab?.contentOrNull ?: params.values.firstOrNull()?.jsonPrimitive?.contentOrNull ?: "0"
    }

    private fun resolveFallback(config: JsonObject, params: JsonObject): String? {
      // "fallback" wins over "fallbackUrl". An object form is keyed by tab, with "0" as the
      // default key.
      val primary = config["fallback"] ?: config["fallbackUrl"] ?: return null
      return when (primary) {
        is JsonPrimitive -> primary.contentOrNull
        is JsonObject -> {
          val tab = resolveTab(params)
          (primary[tab] ?: primary["0"])?.jsonPrimitive?.contentOrNull
        }
        else -> null
      }
    }

    private fun JsonObject.toStringMap(): Map<String, String> {
      // JSON nulls are dropped. Arrays and objects throw.
      return entries.mapNotNull { (key, value) ->
        val text = value.jsonPrimitive.contentOrNull
        if (text != null) key to text else null
      }.toMap()
    }

  }
}
