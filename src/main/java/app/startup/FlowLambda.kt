/*
 * Packs five unrelated callbacks into one Function1, choosing the branch by the kind that each
 * public constructor fixes; the private primary constructor keeps outside callers from pairing a
 * kind with the wrong arguments. The kinds handle the camera permission result, navigation graph
 * setup, lifecycle observer registration, a private-memory toggle and a snapped voice-tuning
 * slider. The camera branch carries on the flow that CameraCaptureCoroutine began, reading the Uri
 * and facing it stored. Every branch returns Unit except the observer branch, which returns a
 * DisposableAction.
 */
package app.startup

import android.content.Intent
import android.net.Uri
import app.assistant.PhotoCaptureManager
import app.hotspot.ui.DisposableAction
import app.hotspot.ui.ResumeBackObserver
import app.companion.CompanionManager
import app.models.Param
import app.models.VoiceTuning
import app.plugin.PluginManager
import app.settings.PrivateMemoryToggleTask
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FlowLambda private constructor(
    val kind: Int,
    val state: Any?,
    val extra: Any?,
    val callback: Any?,
) : Function1<Any?, Any> {

    constructor(
        state: MutableState<*>,
        launcher: ActivityResultLauncher<*>,
        extra: MutableState<*>,
    ) : this(0, state, extra, launcher)

    constructor(
        state: MutableState<*>,
        services: PluginManager,
        navController: NavHostController,
    ) : this(1, state, services, navController)

    constructor(
        owner: LifecycleOwner,
        state: MutableState<*>,
        callback: MutableIntState,
    ) : this(2, state, owner, callback)

    constructor(
        scope: CoroutineScope,
        repository: CompanionManager,
        updateLocal: Function1<String, Unit>,
    ) : this(3, scope, repository, updateLocal)

    constructor(
        param: Param,
        state: MutableState<*>,
        extra: MutableState<*>,
    ) : this(4, state, extra, param)

    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                val granted = p1 as Boolean
                val uriState = state as MutableState<Any?>
                val uri = uriState.value as Uri?
                if (granted) {
                    // With permission granted but no stored Uri, nothing is launched, and the
                    // polling loop sees a null pending Uri and can try again.
                    if (uri != null) {
                        val facing = (extra as MutableState<*>).value as String?
                        val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri)
                        // Any facing other than front sends 0, the value of CAMERA_FACING_BACK.
                        intent.putExtra("android.intent.extra.CAMERA_FACING", if (facing == "front") android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT else 0)
                        (callback as ActivityResultLauncher<Intent>).launch(intent)
                    }
                } else {
                    // Denial clears the pending Uri and cancels the request, which frees polling
                    // to take a new request.
                    uriState.value = null
                    PhotoCaptureManager.cancelCurrent()
                }
                return Unit
            }
            1 -> {
                val builder = p1 as NavGraphBuilder
                val svc = extra as PluginManager
                // Main and Panel share NavDestinationContent and differ only by index; BigScreen
                // receives the nav controller and Detail the captured state.
                builder.composable(ScreenRoute.Main.route) { NavDestinationContent(0, svc)(this, it) }
                builder.composable(ScreenRoute.Panel.route) { NavDestinationContent(1, svc)(this, it) }
                builder.composable(ScreenRoute.BigScreen.route) { RouteContentWithArg(svc, callback as NavHostController, 0)(this, it) }
                builder.composable(ScreenRoute.Detail.route) { RouteContentWithArg(svc, state as MutableState<*>, 1)(this, it) }
                return Unit
            }
            2 -> {
                val observer = ResumeBackObserver(state as MutableState<*>, 0, callback as MutableIntState)
                val owner = extra as LifecycleOwner
                owner.lifecycle.addObserver(observer)
                // The returned DisposableAction is built from the same owner and observer that
                // were just registered.
                return DisposableAction(owner, 0, observer)
            }
            3 -> {
                val current = p1 as Boolean
                val task = PrivateMemoryToggleTask(
                    extra as CompanionManager,
                    current,
                    callback as Function1<String, Unit>,
                )
                (state as CoroutineScope).launch(block = task)
                return Unit
            }
            else -> {
                val value = p1 as Float
                val param = callback as Param
                val step = param.step
                // 按步长取整后保存
                val snapped = if (step <= 0f) {
                    value
                } else {
                    Math.rint((value / step).toDouble()).toFloat() * step
                }
                val key = param.key
                VoiceTuning.set(key, snapped)
                val tuningState = state as MutableState<Any?>
                // The map is replaced rather than mutated, holding the value read back from
                // VoiceTuning, so the state receives a new object that shows what was actually
                // stored.
                tuningState.value =
                    (tuningState.value as Map<String, Float?>).plus(key to VoiceTuning.get(key))
                (extra as MutableState<Any?>).value = ""
                return Unit
            }
        }
    }
}
