/*
 * Polls PhotoCaptureManager every 500 ms for a capture request and, when no capture is already in
 * flight, asks the system camera app to take the photo. It builds a FileProvider Uri for a fixed
 * cache file and stores it, with the requested facing, in shared Compose state. It then launches
 * either the camera or, without CAMERA permission, the permission request. The stored Uri marks a
 * capture as in flight until the activity result handler clears it, and the permission handler
 * reuses the stored Uri and facing.
 */
package app.startup

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.assistant.PhotoCaptureManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 监听摄像头抓拍请求，用系统相机 app 拍摄前置/后置照片。
 */
class CameraCaptureCoroutine(
    val context: Context,
    val cameraLauncher: ActivityResultLauncher<Intent>,
    val cameraPermissionLauncher: ActivityResultLauncher<String>,
    val pendingCameraUri: MutableState<Any?>,
    val pendingFacing: MutableState<Any?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        while (true) {
            val facing = PhotoCaptureManager.currentRequest.get()?.first
            // A non-null pending Uri means a camera or permission prompt is already open, so the
            // same request is not launched twice.
            if (facing != null && pendingCameraUri.value == null) {
                val hasCameraPermission = ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.CAMERA
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                // Any exception while creating the file or resolving the Uri yields null.
                val cameraUri = runCatching {
                    val photoDir = java.io.File(context.cacheDir, "camera")
                    photoDir.mkdirs()
                    val photoFile = java.io.File(photoDir, "eye_pending.jpg")
                    if (!photoFile.exists()) photoFile.createNewFile()
                    FileProvider.getUriForFile(
                        context, "${context.packageName}.fileprovider", photoFile
                    )
                }.getOrNull()
                when {
                    hasCameraPermission && cameraUri != null -> {
                        pendingCameraUri.value = cameraUri
                        pendingFacing.value = facing
                        val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).apply {
                            putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri)
                            putExtra("android.intent.extra.CAMERA_FACING",
                                if (facing == "front") android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
                                else android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK)
                        }
                        cameraLauncher.launch(intent)
                    }
                    !hasCameraPermission -> {
                        pendingCameraUri.value = cameraUri
                        pendingFacing.value = facing
                        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                    }
                    else -> PhotoCaptureManager.cancelCurrent()
                }
            }
            // delay is the loop's only suspension point, so cancelling the scope is what ends the
            // otherwise endless polling.
            delay(500)
        }
    }
}
