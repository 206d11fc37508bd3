/*
 * Runs one of many unrelated callbacks chosen by kind, casting the argument and the captured
 * target to the types that branch expects. The branches collect bytes, format app labels, flag
 * transfer failures, set navigation options, draw in Compose, look up flags, show toasts, build
 * serialization descriptor pieces, merge chat messages, format JSON entries and read zip entries.
 * An argument or target of the wrong type ends in a ClassCastException at the first cast.
 * Side-effect branches return Unit, and the rest return the value they compute.
 */
package app.chat

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavOptionsBuilder
import api.LlmResponse
import app.data.chat.ChatMessage
import app.audio.ShizukuDevice
import app.memory.LambdaAction
import app.skill.SkillConfigItem
import app.startup.ScreenRoute
import app.theme.AccentColor
import app.theme.DividerColor
import app.transfer.TransferState
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class MultiStepFunction(
    val kind: Int,
    val target: Any?,
) : Function1<Any?, Any?> {
    // One function object shared by several callbacks; [kind] picks the branch and
    // [target] is the captured value that branch works on.
    constructor(device: ShizukuDevice, pm: PackageManager) : this(1, pm)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(it: Any?): Any? {
        return when (kind) {
            // Appends each received chunk to the captured stream, so the stream ends up holding
            // the chunks in call order.
            0 -> (target as ByteArrayOutputStream).write(it as ByteArray)
            1 -> {
                val pm = target as PackageManager
                val p = it as ResolveInfo
                // If loadLabel throws, the package name is used as the label, so the result always
                // has a label part. For example, label "Notes" and package "a.b.notes" give
                // "Notes(a.b.notes)".
                val label = runCatching { p.loadLabel(pm).toString() }.getOrDefault(p.activityInfo.packageName)
                "$label(${p.activityInfo.packageName})"
            }
            2 -> {
                val state = target as TransferState
                // Marks the shared transfer state as failed and returns Unit.
                state.ioFailed = true
                Unit
            }
            3 -> {
                val navigate = it as NavOptionsBuilder
                navigate.popUpTo(ScreenRoute.start.route, LambdaAction(28))
                navigate.launchSingleTop = true
                // The identity check means state is restored for every route except the noRestore
                // instance itself.
                navigate.restoreState = target as ScreenRoute !== ScreenRoute.noRestore
                Unit
            }
            4 -> {
                val scope = it as DrawScope
                val strokeWidth = with(scope) { 2.dp.toPx() }
                // The outline's alpha follows the animated state: a value of 1 gives 0.16 and 0.5
                // gives 0.08.
                val color = AccentColor.copy(alpha = (target as State<Float>).value * 0.16f)
                val corner = with(scope) { 16.dp.toPx() }
                scope.drawRoundRect(
                    color = color,
                    cornerRadius = CornerRadius(corner, corner),
                    style = Stroke(width = strokeWidth),
                )
            }
            5 -> {
                val scope = it as DrawScope
                val centerY = scope.size.height / 2f
                scope.drawLine(
                    color = DividerColor.copy(alpha = 0.28f),
                    start = Offset(0f, centerY),
                    end = Offset(scope.size.width, centerY),
                    strokeWidth = with(scope) { 1.dp.toPx() },
                )
                // Drawn after the grey divider, so the brush line lies on top along the same
                // vertical centre and is twice as thick.
                scope.drawLine(
                    brush = target as Brush,
                    start = Offset(0f, centerY),
                    end = Offset(scope.size.width, centerY),
                    strokeWidth = with(scope) { 2.dp.toPx() },
                )
            }
            6 -> {
                val scope = it as DrawScope
                (target as ImageBitmap?)?.let { image ->
                    val bitmap = image.asAndroidBitmap()
                    val imageWidth = bitmap.width.toFloat()
                    val imageHeight = bitmap.height.toFloat()
                    // Scale so the image covers the whole area.
                    val scale = if (scope.size.width / imageWidth > scope.size.height / imageHeight) {
                        scope.size.width / imageWidth
                    } else {
                        scope.size.height / imageHeight
                    }
                    val width = imageWidth * scale
                    val height = imageHeight * scale
                    scope.drawImage(
                        image = image,
                        srcSize = IntSize(bitmap.width, bitmap.height),
                        dstOffset = IntOffset(
                            ((scope.size.width - width) / 2f).toInt(),
                            ((scope.size.height - height) / 2f).toInt(),
                        ),
                        dstSize = IntSize(width.toInt(), height.toInt()),
                    )
                    // Dark bands cover the top 13% and the bottom 13% (from 87% down), with the
                    // bottom one more opaque. A null image draws nothing at all.
                    scope.drawRect(
                        color = Color(0xFF01040A).copy(alpha = 0.34f),
                        topLeft = Offset(0f, 0f),
                        size = Size(scope.size.width, scope.size.height * 0.13f),
                    )
                    scope.drawRect(
                        color = Color(0xFF01040A).copy(alpha = 0.46f),
                        topLeft = Offset(0f, scope.size.height * 0.87f),
                        size = Size(scope.size.width, scope.size.height * 0.13f),
                    )
                }
                Unit
            }
            // A key that is missing from the map reads as false.
            7 -> (target as SnapshotStateMap<String, Boolean>)[it as String] ?: false
            8 -> Toast.makeText(target as Context, it as String, Toast.LENGTH_SHORT).show()
            // 9-13 were kotlinx-serialization's own lambdas, written here through its public API.
            // 9 and 11: one element of a descriptor's toString, "name: serialName".
            9 -> (target as SerialDescriptor).let { d -> d.getElementName(it as Int) + ": " + d.getElementDescriptor(it).serialName }
            // 10: an object serializer's descriptor carries the object's annotations.
            10 -> { (it as ClassSerialDescriptorBuilder).annotations = (target as KSerializer<*>).descriptor.annotations; Unit }
            11 -> (target as SerialDescriptor).let { d -> d.getElementName(it as Int) + ": " + d.getElementDescriptor(it).serialName }
            // 12: a Triple's descriptor has the elements first, second and third.
            12 -> {
                val elements = (target as KSerializer<*>).descriptor
                val builder = it as ClassSerialDescriptorBuilder
                // Element descriptors are taken from the target's descriptor at indices 0, 1 and
                // 2.
                listOf("first", "second", "third").forEachIndexed { i, name -> builder.element(name, elements.getElementDescriptor(i)) }
            }
            // 13: a contextual serializer registered without type arguments: the provider ignores them.
            13 -> target as KSerializer<*>
            14 -> {
                val base = it as ChatMessage
                val response = target as LlmResponse
                // A blank content is replaced by the response's reasoning. Thinking takes the
                // reasoning only when thinking is null or blank and the reasoning is not blank.
                // For example, content "", thinking null and reasoning "r" give content "r" and
                // thinking "r".
                val content = if (base.content.isBlank()) response.reasoning else base.content
                val thinking = base.thinking
                base.copy(
                    content = content,
                    thinking = if ((thinking == null || thinking.isBlank()) && !response.reasoning.isBlank()) {
                        response.reasoning
                    } else {
                        thinking
                    },
                )
            }
            15 -> {
                val key = it as String
                "$key=${(target as JsonObject)[key]}"
            }
            16 -> {
                val array = it as JsonArrayBuilder
                val values = target as SkillConfigItem
                for (option in values.options) {
                    // Each option becomes one JSON primitive in order, and an empty options list
                    // leaves the array empty.
                    array.add(JsonPrimitive(option))
                }
                Unit
            }
            else -> {
                val entry = it as ZipEntry
                if (entry.isDirectory) {
                    // Directory entries give null instead of a pair.
                    null
                } else {
                    // The whole entry is read into memory and decoded as UTF-8, and use closes the
                    // stream even if reading fails.
                    val bytes = (target as ZipFile).getInputStream(entry).use { stream -> stream.readBytes() }
                    Pair(entry.name, String(bytes, Charsets.UTF_8))
                }
            }
        }
    }
}
