package app.startup

import android.content.Intent
import android.net.Uri
import app.assistant.PhotoCaptureManager
import app.hotspot.ui.DisposableAction
import app.hotspot.ui.ResumeBackObserver
import app.memory.MemoryRepository
import app.models.Param
import app.models.VoiceTuning
import app.plugin.PluginManager
import app.settings.PrivateMemoryToggleTask
import K.d0_2
import K.i0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FlowLambda private constructor(
    val kind: Int,
    val state: Any?,
    val extra: Any?,
    val callback: Any?,
) : Function1<Any?, Any> {

    constructor(
        state: d0_2<*>,
        launcher: d.i_2<*>,
        extra: d0_2<*>,
    ) : this(0, state, extra, launcher)

    constructor(
        state: d0_2<*>,
        services: PluginManager,
        navController: v1.A_2,
    ) : this(1, state, services, navController)

    constructor(
        owner: androidx.lifecycle.w_2,
        state: d0_2<*>,
        callback: i0_2,
    ) : this(2, state, owner, callback)

    constructor(
        scope: u3.d_2,
        repository: MemoryRepository,
        updateLocal: Function1<Boolean, Unit>,
    ) : this(3, scope, repository, updateLocal)

    constructor(
        param: Param,
        state: d0_2<*>,
        extra: d0_2<*>,
    ) : this(4, state, extra, param)

    override fun invoke(p1: Any?): Any {
        when (kind) {
            // Camera permission result. On grant, the capture starts only if the capture loop
            // already stored a URI.
            0 -> {
                val granted = p1 as Boolean
                val uriState = state as d0_2<Any?>
                val uri = uriState.value as Uri?
                if (granted) {
                    if (uri != null) {
                        val facing = (extra as d0_2<*>).value as String?
                        val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri)
                        // 0 is CAMERA_FACING_BACK, so anything other than "front" asks for the
                        // back camera.
                        intent.putExtra("android.intent.extra.CAMERA_FACING", if (facing == "front") android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT else 0)
                        (callback as d.i_2<Intent>).y(intent)
                    }
                } else {
                    // On denial, clearing the URI lets the capture loop pick up the next request,
                    // and the waiting request is cancelled.
                    uriState.value = null
                    PhotoCaptureManager.cancelCurrent()
                }
                return Unit
            }
            1 -> {
                val builder = p1 as v1.y_2
                val svc = extra as PluginManager
                // Registers the four screens on the nav graph builder. BigScreen gets the nav
                // controller and Detail gets the state.
                V0.c_2.k(builder, ScreenRoute.Main.route, S.b_2(-1276126267, RouteContent(svc, 0), true))
                V0.c_2.k(builder, ScreenRoute.Panel.route, S.b_2(-1459382546, RouteContent(svc, 1), true))
                V0.c_2.k(builder, ScreenRoute.BigScreen.route, S.b_2(1500211021, RouteContentWithArg(svc, callback as v1.A_2, 0), true))
                V0.c_2.k(builder, ScreenRoute.Detail.route, S.b_2(164837292, RouteContentWithArg(svc, state as d0_2<*>, 1), true))
                return Unit
            }
            2 -> {
                val observer = ResumeBackObserver(state as d0_2<*>, 0, callback as i0_2)
                val owner = extra as androidx.lifecycle.w_2
                // Adds the observer to the owner's lifecycle. The returned action holds both owner
                // and observer.
                owner.e().a(observer)
                return DisposableAction(owner, 0, observer)
            }
            3 -> {
                val current = p1 as Boolean
                val task = PrivateMemoryToggleTask(
                    extra as MemoryRepository,
                    current,
                    callback as Function1<Boolean, Unit>,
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
                val tuningState = state as d0_2<Any?>
                tuningState.value =
                    (tuningState.value as Map<String, Float?>).plus(key to VoiceTuning.get(key))
                (extra as d0_2<Any?>).value = ""
                return Unit
            }
        }
    }
}
