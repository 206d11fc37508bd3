/*
 * Dispatches one-argument callbacks by the kind given at construction, casting the captured state
 * and context to whatever each branch expects. Kind 0 finishes a camera capture that
 * CameraCaptureCoroutine or FlowLambda started: it copies the photo, then completes or cancels
 * PhotoCaptureManager's current request. The other kinds launch a hotspot loader, forward a
 * toggle, settle a microphone permission, throttle PCM audio, record a permission grant, select a
 * plugin or fill a JSON schema property. A kind built with the wrong argument types throws
 * ClassCastException.
 */
package app.startup

import android.content.Context
import android.net.Uri
import app.assistant.HotspotItem
import app.assistant.PhotoCaptureManager
import app.hotspot.ui.HotSpotLoader
import app.permission.PermissionEntry
import app.plugin.PluginManager
import app.speech.SpeechRecognizer
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ActionLambda(
    val state: Any?,
    val kind: Int,
    val context: Any?,
) : Function1<Any?, Unit> {

    /**
     * Only reorders the arguments into the (state, kind, context) order of the primary
     * constructor.
     */
    constructor(context: Any?, mutableState2: MutableState<*>, kind: Int) : this(mutableState2, kind, context)

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val context = context as Context
                val activityResult = p1 as ActivityResult
                val uriState = state as MutableState<Any?>
                val uri = uriState.value as Uri?
                uriState.value = null
                if (activityResult.resultCode == android.app.Activity.RESULT_OK && uri != null) {
                    // 把拍好的照片复制到缓存文件，交给等待中的抓拍请求
                    val result = runCatching {
                        val resolver = context.contentResolver
                        // Opening and closing a descriptor first makes an unreadable Uri throw
                        // inside runCatching; that yields null and cancels the request.
                        resolver.openFileDescriptor(uri, "r")?.use {}
                        java.io.File(context.cacheDir, "camera").mkdirs()
                        // A timestamped name keeps each delivered photo apart from
                        // eye_pending.jpg, which the camera reuses for every capture.
                        val dest = java.io.File(context.cacheDir, "camera/eye_${System.currentTimeMillis()}.jpg")
                        resolver.openInputStream(uri)?.use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
                        dest
                    }
                    val file = result.getOrNull()
                    if (file != null) {
                        PhotoCaptureManager.currentRequest.get()?.second?.complete(file)
                    } else {
                        PhotoCaptureManager.cancelCurrent()
                    }
                } else {
                    PhotoCaptureManager.cancelCurrent()
                }
            }
            1 -> {
                val item = p1 as HotspotItem
                (state as CoroutineScope).launch(block = HotSpotLoader(context as PluginManager, item))
            }
            2 -> {
                val enabled = p1 as Boolean
                (state as Function1<Boolean, Unit>).invoke(enabled)
                (context as Function1<Boolean, Unit>).invoke(enabled)
            }
            3 -> {
                val perm = p1 as Boolean
                val mic = state as MutableState<Any?>
                if (perm) {
                    (mic.value as (() -> Unit)?)?.invoke()
                } else {
                    (context as MutableState<Any?>).value = "需要麦克风权限才能语音对话（请在系统设置中开启）"
                }
                // The pending microphone action is dropped after either outcome, so it runs at
                // most once per permission result.
                mic.value = null
            }
            4 -> {
                val pcm = p1 as ByteArray
                val lastSend = state as MutableState<*>
                val now = System.currentTimeMillis()
                // Audio is forwarded only when at least 200 ms separate now from the millisecond
                // time held in state; for example, stored 1000 with now 1150 drops the chunk, and
                // now 1200 feeds it.
                if (now - (lastSend.value as Number).toLong() >= 200L) {
                    (context as SpeechRecognizer).feedPcm(pcm)
                }
            }
            5 -> {
                val granted = p1 as Boolean
                val svc = context as PermissionEntry
                val setStatus = state as Function2<String, Boolean, Unit>
                setStatus.invoke(svc.permission, granted)
            }
            6 -> {
                val id = p1 as String
                val svc = context as PluginManager
                val expanded = state as MutableState<Any?>
                val manifest = svc.audioPlayer.getManifest(id)
                // 仅当清单有条目或为 companion 时才选中
                if (manifest?.config.isNullOrEmpty().not() || id == "companion") {
                    expanded.value = id
                }
            }
            else -> {
                // Fills one schema property: type falls back to string, and description falls back
                // to the context string when the object has no label primitive.
                val builder = p1 as kotlinx.serialization.json.JsonObjectBuilder
                val p = state as kotlinx.serialization.json.JsonObject
                builder.put(
                    "type",
                    p["type"]?.jsonPrimitive?.contentOrNull ?: "string",
                )
                builder.put(
                    "description",
                    p["label"]?.jsonPrimitive?.contentOrNull ?: (context as String),
                )
            }
        }
    }
}
