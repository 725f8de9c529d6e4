/*
 * Runs the camera-side behaviours of MultiHandler under Robolectric, against the stub camera
 * classes: each test wraps a target object in a MultiHandler with an integer kind, calls one
 * interface method on it, and checks the target's state or the returned future. The kind picks the
 * behaviour: surface provider, zoom, key-event reply, image-reader listener, frame ring, shutdown
 * resolver, future resolvers, and functions. Frames are stub ImageProxy objects whose closeCount
 * shows how often each was closed, so "closed exactly once" can be asserted. Futures come from the
 * stub CallbackToFutureAdapter, which passes a MultiHandler the completer as a Resolver.
 */
package barcode.channel

import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.camera.camera2.pipe.PipeCameraPresence
import androidx.camera.camera2.pipe.ZslControl
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraX
import androidx.camera.core.ImageProxy
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.CameraCaptureMetaData.AeState
import androidx.camera.core.impl.CameraCaptureMetaData.AfState
import androidx.camera.core.impl.CameraCaptureMetaData.AwbState
import androidx.camera.core.impl.*
import androidx.camera.core.impl.utils.futures.SettableFuture
import androidx.camera.core.processing.SurfaceOutputImpl
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.SafeFuture
import dev.steenbakker.mobile_scanner.MobileScanner
import dev.steenbakker.mobile_scanner.MobileScannerHandler
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.view.TextureRegistry.SurfaceProducer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Rotation 0 and no bitmap; by default the capture result has focus locked and auto-exposure
     * and white balance converged, which is the settled state the frame-ring test keeps.
     */
    private fun frame(af: AfState = AfState.LOCKED_FOCUSED, awb: AwbState = AwbState.CONVERGED) =
        ImageProxy(null, CameraCaptureResultImageInfo(0, CameraCaptureResult(af, AeState.CONVERGED, awb)))

    @Test
    fun previewRequestsGetTheProducersSurfaceAtTheirSize() {
        val producer = SurfaceProducer()
        val provider = MultiHandler(MobileScanner(null, {}, {}), producer)
        val first = SurfaceRequest(Size(640, 480))
        val second = SurfaceRequest(Size(1280, 720))
        provider.onSurfaceRequested(first)
        assertEquals(listOf(640, 480), listOf(producer.width, producer.height))
        provider.onSurfaceRequested(second)
        assertEquals(listOf(1280, 720), listOf(producer.width, producer.height))
        assertSame(producer.surface, first.surface)
        assertSame(producer.surface, first.listener!!.surface)
        assertSame(first.executor, second.executor)
    }

    @Test
    fun autoZoomSetsTheCameraZoomUnlessThereIsNoCamera() {
        val control = CameraControl()
        val plugin = MobileScannerHandler()
        val zoom = MultiHandler(0, plugin)
        plugin.mobileScanner = MobileScanner(null, {}, {}, camera = CameraInternal(control))
        assertTrue(zoom.setZoom(2.5f))
        assertEquals(2.5f, control.zoomRatio)
        // A camera whose control is null still gives true, though no zoom can be set on it.
        plugin.mobileScanner = MobileScanner(null, {}, {}, camera = CameraInternal(null))
        assertTrue(zoom.setZoom(3f))
        // Only a scanner with no camera at all gives false.
        plugin.mobileScanner = MobileScanner(null, {}, {})
        assertFalse(zoom.setZoom(3f))
    }

    @Test
    fun keyEventRepliesPassWhetherTheEventWasHandledOnce() {
        val answers = ArrayList<Boolean>()
        val responses = MultiHandler(0, MultiHandler(0, KeyEventChannel.EventResponseHandler { answers.add(it) }))
        responses.reply(JSONObject("{\"handled\": true}"))
        responses.reply(null)
        responses.reply(JSONObject("{\"other\": 1}"))
        assertEquals(listOf(true, false, false), answers)
    }

    @Test
    fun readersCountPendingImagesAndDiscardInadvertentOnes() {
        val seen = ArrayList<Int>()
        lateinit var pending: CountingImageHandler
        // lateinit is needed because the callback reads the handler that it is passed into.
        pending = CountingImageHandler { seen.add(pending.pendingCount) }
        val reader = ImageReaderProxy()
        reader.put(frame())
        // Kind 2 must raise pendingCount before the image is handled: the callback sees 1. The
        // stub's handleLatestImage lowers it again in its finally block, so it ends at 0.
        MultiHandler(2, pending).onImageAvailable(reader)
        assertEquals(listOf(1), seen)
        assertEquals(0, pending.pendingCount)

        val stray = frame()
        reader.put(stray)
        // Kind 4 with a plain object as target acquires the image and closes it once, without
        // handing it to anyone.
        MultiHandler(4, Any()).onImageAvailable(reader)
        assertEquals(1, stray.closeCount)
        reader.close()
        // acquireLatestImage on a closed reader throws IllegalStateException, so the test passes
        // only if this listener does not let that escape.
        MultiHandler(4, Any()).onImageAvailable(reader)
    }

    @Test
    fun theFrameRingKeepsThreeSettledFramesAndClosesTheRest() {
        val ring = ZslControl()
        ring.ringBuffer.X_3 = Any()
        val reader = ImageReaderProxy()
        val keeper = MultiHandler(3, ring)
        val frames = List(4) { frame() }
        frames.forEach { reader.put(it); keeper.onImageAvailable(reader) }
        // Trace: after frames f0..f3 the ring holds [f3, f2, f1], newest first. f0, the oldest,
        // was evicted once the fourth arrived and is closed once. The kept frames stay open.
        assertEquals(frames.drop(1).reversed(), ring.ringBuffer.images.toList())
        assertEquals(listOf(1, 0, 0, 0), frames.map { it.closeCount })

        // Frames that are still focusing, have white balance searching, or lack a capture result
        // are closed at once and never enter the ring, which stays at 3.
        val unfocused = frame(AfState.SCANNING)
        val unbalanced = frame(AfState.PASSIVE_FOCUSED, AwbState.SEARCHING)
        val noResult = ImageProxy(null, CameraCaptureResultImageInfo(0, null))
        listOf(unfocused, unbalanced, noResult).forEach { reader.put(it); keeper.onImageAvailable(reader) }
        assertEquals(listOf(1, 1, 1), listOf(unfocused, unbalanced, noResult).map { it.closeCount })
        assertEquals(3, ring.ringBuffer.images.size)
        reader.close()
        // As with the readers above, a closed reader must not make this call throw.
        keeper.onImageAvailable(reader)
    }

    @Test
    fun shutdownReleasesEveryCameraAndCompletesAfterTheLast() {
        val root = CameraX(context)
        val rotation = root.rotationProvider.value
        rotation.listeners.add {}
        // A rotation other than -1 is set first so that the reset is observable.
        rotation.rotation = 1
        val cameras = listOf(CameraInternal(), CameraInternal())
        val repository = root.cameraRepository
        cameras.forEachIndexed { i, camera -> repository.cameras["$i"] = camera }
        val shutdown = CallbackToFutureAdapter.getFuture(MultiHandler(0, root))
        assertTrue(repository.cameras.isEmpty() && rotation.listeners.isEmpty() && rotation.rotation == -1)
        val deinit = repository.deinitFuture
        val again = CallbackToFutureAdapter.getFuture(MultiHandler(0, root))
        // A second shutdown while the first is pending reuses the repository's deinit future
        // instead of starting a new one.
        assertSame(deinit, repository.deinitFuture)
        cameras[0].onClosed()
        // One of two cameras closed: neither future is done yet.
        assertFalse(shutdown.isDone || again.isDone)
        cameras[1].onClosed()
        // The last close completes both shutdowns and clears deinitFuture.
        assertTrue(shutdown.isDone && again.isDone && repository.deinitFuture == null)
        // With no cameras to release, shutdown completes immediately.
        assertTrue(CallbackToFutureAdapter.getFuture(MultiHandler(0, CameraX(context))).isDone)
    }

    @Test
    fun futuresAreStoredOrCompletedByKind() {
        val done = CompletableFuture<Any?>()
        val passed = CallbackToFutureAdapter.getFuture(MultiHandler(6, SafeFuture(done)))
        done.complete("value")
        assertEquals("value", passed.get())

        val settable = SettableFuture()
        val output = SurfaceOutputImpl()
        val request = CallbackToFutureAdapter.Completer(CompletableFuture())
        MultiHandler(8, settable).attachCompleter(request)
        // Kind 9 also returns this fixed description string from attachCompleter.
        assertEquals("SurfaceOutputImpl close future complete", MultiHandler(9, output).attachCompleter(request))
        assertTrue(settable.completer === request && output.closeFutureCompleter === request)

        val job = Job()
        val ended = CallbackToFutureAdapter.getFuture(MultiHandler(13, job))
        assertFalse(ended.isDone)
        // Cancelling the job must cancel the future, not complete it normally.
        job.cancel()
        assertTrue(ended.isCancelled)

        // The shadowed CameraManager now lists one camera with id "0".
        shadowOf(context.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Kind 7 over PipeCameraPresence completes with the ids that CameraManager lists.
        val ids = CallbackToFutureAdapter.getFuture(MultiHandler(7, PipeCameraPresence(context, CoroutineScope(Dispatchers.Unconfined))))
        assertEquals(listOf("0"), ids.get())
    }

    @Test
    fun applyHandsItsInputOn() {
        val future = SafeFuture(CompletableFuture.completedFuture("out"))
        // Kind 0 over the function object hands "in" to the wrapped function and returns its
        // future unchanged. The function gives null for any other input, so a wrong argument would
        // fail assertSame.
        assertSame(future, MultiHandler(0, A.o_2(0, { input: Any? -> if (input == "in") future else null })).apply("in"))
        val consumed = ArrayList<Any?>()
        // Kind 0 over the consumer passes the input on and returns the consumer's null result.
        assertEquals(null, MultiHandler(0, a0.c { consumed.add(it); null }).apply_2("in"))
        assertEquals(listOf("in"), consumed)
    }
}
