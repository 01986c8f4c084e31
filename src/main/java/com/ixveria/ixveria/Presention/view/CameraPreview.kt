/*
 * Shows a live camera feed in Compose by hosting a CameraX PreviewView inside AndroidView and
 * binding a 4:3 Preview plus ImageAnalysis to the given lifecycle owner and camera. Binding runs
 * asynchronously once the camera provider future completes on the main thread. The bound use cases
 * are recorded in a remembered list, so the dispose effect can unbind exactly those and stop the
 * single analysis thread. Callers receive the created view and its first measured size through
 * optional callbacks.
 */
package com.ixveria.ixveria.Presention.view

import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

@Composable
fun CameraPreview(
    modifier: Modifier = Modifier,
    owner: LifecycleOwner = LocalLifecycleOwner.current,
    selector: CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA,
    analyzer: ImageAnalysis.Analyzer? = null,
    onSizeChanged: (Int, Int) -> Unit = { _, _ -> },
    onViewCreated: ((PreviewView) -> Unit)? = null       // optional
) {
    val context = LocalContext.current
    // Remembered so analysis keeps one thread across recompositions. When CameraPreview leaves
    // composition its use cases are unbound, though the owner may stay active, and the thread is
    // shut down.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Filled only after a successful bind, so dispose unbinds what this composable bound and skips
    // the call when binding never happened.
    val bound = remember { mutableListOf<UseCase>() }

    DisposableEffect(Unit) {
        onDispose {
            if (bound.isNotEmpty()) ProcessCameraProvider.getInstance(context).get().unbind(*bound.toTypedArray())
            executor.shutdown()
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            val view = PreviewView(ctx).apply {
                // Scales the whole camera frame to fit inside the view, leaving bars instead of
                // cropping.
                scaleType = PreviewView.ScaleType.FIT_CENTER
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            }
            onViewCreated?.invoke(view)                    // ⬅️ give caller the view

            view.post { onSizeChanged(view.width, view.height) }

            val providerFuture = ProcessCameraProvider.getInstance(ctx)
            providerFuture.addListener({
                // get() does not block here: the listener only runs once the future has completed,
                // on the main thread. Nothing is bound once CameraPreview has left composition.
                if (executor.isShutdown) return@addListener
                val provider = providerFuture.get()

                val preview = Preview.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .build().apply { setSurfaceProvider(view.surfaceProvider) }

                val analysis = ImageAnalysis.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                // Without a caller analyzer every frame is closed at once, because an unclosed
                // ImageProxy stops the analysis pipeline from delivering further frames.
                if (analyzer != null) analysis.setAnalyzer(executor, analyzer)
                else analysis.setAnalyzer(executor) { it.close() }

                try {
                    // Clears every use case on the process-wide provider, including any bound
                    // elsewhere, before binding this pair.
                    provider.unbindAll()
                    provider.bindToLifecycle(owner, selector, preview, analysis)
                    // Reached only when binding does not throw; on failure the stack trace is
                    // printed and the list stays empty.
                    bound += listOf(preview, analysis)
                } catch (e: Exception) { e.printStackTrace() }
            }, ContextCompat.getMainExecutor(ctx))

            view
        }
    )
}
