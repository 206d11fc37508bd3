/*
 * Acts as one lambda whose behaviour is picked by caseIndex. Some cases add request fields to a
 * JSON object builder, and others set JSON parser options. One case renders a map entry as a
 * quoted JSON pair. Another logs a corrupted DataStore and returns empty preferences. Cases that
 * only configure their receiver fall through and return Unit.
 */
package app.speech

import android.util.Log
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class SettingsBuilder(val caseIndex: Int) : Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    when (caseIndex) {
      0 -> {
        val receiver = p1 as JsonObjectBuilder
        receiver.put("uid", "torlano_android_warm")
      }
      1 -> {
        val receiver = p1 as JsonObjectBuilder
        receiver.put("model_name", "bigmodel")
        receiver.put("enable_itn", true)
        receiver.put("enable_punc", true)
      }
      2 -> {
        val receiver = p1 as JsonObjectBuilder
        receiver.put("uid", "torlano_android_preview")
      }
      3 -> {
        val receiver = p1 as JsonObjectBuilder
        receiver.put("model_name", "bigmodel")
        receiver.put("enable_itn", true)
        receiver.put("enable_punc", true)
      }
      4 -> {
        val it = p1 as String
      }
      5 -> {
        val receiver = p1 as JsonBuilder
        receiver.ignoreUnknownKeys = true
      }
      6 -> {
        val receiver = p1 as JsonBuilder
        receiver.ignoreUnknownKeys = true
        receiver.encodeDefaults = true
        receiver.explicitNulls = false
      }
      7 -> {
        val receiver = p1 as JsonBuilder
        receiver.ignoreUnknownKeys = true
      }
      8 -> {
        val entry = p1 as Map.Entry<*, *>
        // Escape backslashes first, then double quotes
        val key = (entry.key as String).replace("\\", "\\\\").replace("\"", "\\\"")
        val value = (entry.value as String).replace("\\", "\\\\").replace("\"", "\\\"")
        // For example, the key a"b and the value c\d give "a\"b":"c\\d", with both sides quoted.
        return "\"$key\":\"$value\""
      }
      9 -> {
        val e = p1 as CorruptionException
        Log.w("TorlaNo", "DataStore 配置损坏，已自动重置: ${e.message ?: e}")
        // An empty Preferences is returned as the replacement value, so the corrupted contents are
        // dropped.
        return emptyPreferences()
      }
      else -> {
        val receiver = p1 as JsonBuilder
        receiver.ignoreUnknownKeys = true
        receiver.encodeDefaults = true
        receiver.explicitNulls = false
      }
    }
    return Unit
  }


}
