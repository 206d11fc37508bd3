/*
 * Keeps live voice-processing tuning values in volatile fields that are read and written by string
 * key through get and set, and set clamps each value to its Param range. load must run first. It
 * binds the JSON file under the app's files directory once and applies any values stored there.
 * save writes nothing until load has run. toJson exports the values together with the parameter
 * metadata, and applyJson feeds a parsed object back through set.
 */
package app.models

import android.content.Context
import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object VoiceTuning {
    @Volatile var vadStart: Float = 0.015f
    @Volatile var vadEnd: Float = 0.008f
    /**
     * Millisecond settings are Longs, and set truncates the clamped float, so 289.9 becomes 289.
     */
    @Volatile var silenceMs: Long = 290L
    @Volatile var previewIntervalMs: Long = 1400L
    @Volatile var gateMin: Float = 0.018f
    @Volatile var gateMax: Float = 0.060f
    @Volatile var gateK: Float = 2.6f
    @Volatile var bargeMul: Float = 2.2f
    @Volatile var bargeAdd: Float = 0.07f
    @Volatile var bargeFloor: Float = 0.09f
    @Volatile var bargeConfirmMs: Long = 150L
    @Volatile var routeCommMode: Float = 0.0f
    @Volatile var routeSpeaker: Float = 0.0f

    /**
     * Stays null until load runs, and acts as the loaded flag. Later load calls return early, and
     * save does nothing before it is set.
     */
    private var tuningFile: java.io.File? = null

    /**
     * Startup value for each key, matching the field initialisers. resetToDefaults replays these
     * through set.
     */
    val defaults: Map<String, Float> = mapOf(
        "vadStart" to 0.015f,
        "vadEnd" to 0.008f,
        "silenceMs" to 290f,
        "previewIntervalMs" to 1400f,
        "gateMin" to 0.018f,
        "gateMax" to 0.060f,
        "gateK" to 2.6f,
        "bargeMul" to 2.2f,
        "bargeAdd" to 0.07f,
        "bargeFloor" to 0.09f,
        "bargeConfirmMs" to 150f,
        "routeCommMode" to 0f,
        "routeSpeaker" to 0f,
    )

    /**
     * This order sets the key order in saved files and toJson output, and each min and max bounds
     * what set accepts.
     */
    @JvmField
    val params: List<Param> = listOf(
        Param("vadStart", "起句阈值", "ASR 识别", 0.005f, 0.100f, 0.001f, unit = "", hint = "越大越难触发，抗噪但迟钝"),
        Param("vadEnd", "断句阈值", "ASR 识别", 0.003f, 0.080f, 0.001f, unit = "", hint = "低于它开始累计静音"),
        Param("silenceMs", "静音切句", "ASR 识别", 200f, 1500f, 10f, isInt = true, unit = "ms", hint = "越小越快切句"),
        Param("previewIntervalMs", "预览间隔", "ASR 识别", 500f, 5000f, 100f, isInt = true, unit = "ms", hint = "说话中多久出一版 partial"),
        Param("gateMin", "噪声门下限", "噪声门", 0.000f, 0.100f, 0.001f, unit = "", hint = "环境噪声大就抬高"),
        Param("gateMax", "噪声门上限", "噪声门", 0.020f, 0.300f, 0.001f, unit = "", hint = "自适应上限"),
        Param("gateK", "噪声门倍率", "噪声门", 1.000f, 6.000f, 0.100f, unit = "", hint = "阈值 = 底噪 × 倍率"),
        Param("bargeMul", "打断倍率", "打断", 1.000f, 4.000f, 0.100f, unit = "", hint = "阈值 = max(参考×倍率, 参考+增量, 底线)"),
        Param("bargeAdd", "打断增量", "打断", 0.000f, 0.300f, 0.010f, unit = "", hint = "比当前音量高出多少算抢话"),
        Param("bargeFloor", "打断底线", "打断", 0.000f, 0.300f, 0.010f, unit = "", hint = "绝对下限，防低声误触发"),
        Param("bargeConfirmMs", "二次确认", "打断", 50f, 1000f, 10f, isInt = true, unit = "ms", hint = "软暂停后等多久确认"),
        Param("routeCommMode", "通话音频模式", "音频路由", 0f, 1f, 1f, isInt = true, unit = "", hint = "1=开(识别必需) 0=关(声音更通透)"),
        Param("routeSpeaker", "强制免提", "音频路由", 0f, 1f, 1f, isInt = true, unit = "", hint = "1=外放 0=不切(音质更自然)"),
    )

    val json: Json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * Serialises file writes in save only. The fields themselves are not guarded by it.
     */
    private val lock = Any()

    /**
     * Unknown keys read as 0f instead of failing.
     */
    @JvmStatic
    fun get(key: String): Float = when (key) {
        "vadStart" -> vadStart
        "vadEnd" -> vadEnd
        "silenceMs" -> silenceMs.toFloat()
        "previewIntervalMs" -> previewIntervalMs.toFloat()
        "gateMin" -> gateMin
        "gateMax" -> gateMax
        "gateK" -> gateK
        "bargeMul" -> bargeMul
        "bargeAdd" -> bargeAdd
        "bargeFloor" -> bargeFloor
        "bargeConfirmMs" -> bargeConfirmMs.toFloat()
        "routeCommMode" -> routeCommMode
        "routeSpeaker" -> routeSpeaker
        else -> 0f
    }

    fun set(key: String, value: Float) {
        // Keys with no Param are ignored, so set can never add new settings.
        val p = params.firstOrNull { it.key == key } ?: return
        // For example, silenceMs 100 is raised to its 200 minimum, and 1600 drops to 1500.
        val v = value.coerceIn(p.min, p.max)
        when (key) {
            "vadStart" -> vadStart = v
            "vadEnd" -> vadEnd = v
            "silenceMs" -> silenceMs = v.toLong()
            "previewIntervalMs" -> previewIntervalMs = v.toLong()
            "gateMin" -> gateMin = v
            "gateMax" -> gateMax = v
            "gateK" -> gateK = v
            "bargeMul" -> bargeMul = v
            "bargeAdd" -> bargeAdd = v
            "bargeFloor" -> bargeFloor = v
            "bargeConfirmMs" -> bargeConfirmMs = v.toLong()
            "routeCommMode" -> routeCommMode = v
            "routeSpeaker" -> routeSpeaker = v
        }
    }

    @JvmStatic
    fun resetToDefaults() {
        // Each default passes through set and is clamped like user input. The following save does
        // nothing if load has not bound a file.
        defaults.forEach { (k, v) -> set(k, v) }
        save()
    }

    fun load(context: Context) {
        // Only the first call has any effect. Later calls, even with another Context, keep the
        // first file.
        if (tuningFile != null) return
        val f = java.io.File(context.applicationContext.filesDir, "voice_tuning.json")
        // The file is bound before reading, so a failed parse still lets save overwrite it later.
        tuningFile = f
        if (f.exists()) {
            try {
                val obj = json.parseToJsonElement(f.readText()).jsonObject
                applyJson(obj)
            } catch (e: Throwable) {
                Log.w("TorlaNo", "VOICE-TUNING load failed: ${e.message}")
            }
        }
        Log.i("TorlaNo", "VOICE-TUNING loaded ${describe()}")
    }

    @JvmStatic
    fun save() {
        val f = tuningFile ?: return
        synchronized(lock) {
            try {
                // Builds the JSON by hand. Integer params are written as whole numbers and the
                // others with three decimals under Locale.ROOT, so no locale comma appears; for
                // example, gateK 2.6 is written as 2.600.
                f.writeText("{" + params.joinToString(",") {
                    """"${it.key}":${
                            if (it.isInt) "${get(it.key).toLong()}"
                            else "%.3f".format(java.util.Locale.ROOT, get(it.key))
                        }"""
                } + "}")
                Log.i("TorlaNo", "VOICE-TUNING saved ${describe()}")
            } catch (e: Throwable) {
                Log.w("TorlaNo", "VOICE-TUNING save failed: ${e.message}")
            }
        }
    }

    fun describe(): String =
        "vad=$vadStart/$vadEnd silence=${silenceMs}ms preview=${previewIntervalMs}ms " +
            "gate=$gateMin~${gateMax}x$gateK barge=max(${bargeMul}x,+$bargeAdd,$bargeFloor) confirm=${bargeConfirmMs}ms"

    fun toJson(): String {
        // Float values are rounded to three places: 0.0149 times 1000 is 14.9, which rounds to 15,
        // giving 0.015.
        val values = params.joinToString(",") { """"${it.key}":${get(it.key).let { v -> if (it.isInt) v.toLong() else (Math.round(v * 1000f) / 1000f) }}""" }
        // Builds one metadata object per Param, with isInt exposed under the key int.
        val meta = params.joinToString(",") {
            """{"key":"${it.key}","label":"${it.label}","group":"${it.group}","min":${it.min},"max":${it.max},"step":${it.step},"int":${it.isInt},"unit":"${it.unit}","hint":"${it.hint}"}"""
        }
        return """{"ok":true,"values":{$values},"params":[$meta]}"""
    }

    fun applyJson(obj: kotlinx.serialization.json.JsonObject) {
        for (p in params) {
            // Missing keys, JSON nulls and non-numeric strings are skipped, leaving those settings
            // unchanged. A non-primitive entry throws instead, and load catches that. Accepted
            // numbers go through set and are clamped there.
            val raw = obj[p.key]?.jsonPrimitive?.contentOrNull ?: continue
            val num = raw.toFloatOrNull() ?: continue
            set(p.key, num)
        }
    }
}
