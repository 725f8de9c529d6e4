package barcode.channel

import android.hardware.camera2.CameraManager
import android.util.Size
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

    private fun settled() = Q.b_2(0, K.v_2(K.s_2.LOCKED_FOCUSED, K.r_2.CONVERGED, K.t_2.CONVERGED))

    @Test
    fun previewRequestsGetTheProducersSurfaceAtTheirSize() {
        val producer = SurfaceProducer()
        val provider = MultiHandler(MobileScanner(null, {}, {}), producer)
        val first = E.J0_2(Size(640, 480))
        val second = E.J0_2(Size(1280, 720))
        provider.c(first)
        assertEquals(listOf(640, 480), listOf(producer.width, producer.height))
        provider.c(second)
        assertEquals(listOf(1280, 720), listOf(producer.width, producer.height))
        assertSame(producer.surface, first.surface)
        assertSame(producer.surface, first.listener!!.surface)
        assertSame(first.executor, second.executor)
    }

    @Test
    fun autoZoomSetsTheCameraZoomUnlessThereIsNoCamera() {
        val control = K.b_2()
        val plugin = MobileScannerHandler()
        val zoom = MultiHandler(0, plugin)
        plugin.mobileScanner = MobileScanner(null, {}, {}, camera = K.E_2(control))
        assertTrue(zoom.setZoom(2.5f))
        assertEquals(2.5f, control.zoomRatio)
        plugin.mobileScanner = MobileScanner(null, {}, {}, camera = K.E_2(null))
        assertTrue(zoom.setZoom(3f))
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
        lateinit var pending: E.p0_2
        pending = E.p0_2 { seen.add(pending.W) }
        val reader = K.i0_2()
        reader.put(E.k0(null, settled()))
        MultiHandler(2, pending).b(reader)
        assertEquals(listOf(1), seen)
        assertEquals(0, pending.W)

        val stray = E.k0(null, settled())
        reader.put(stray)
        MultiHandler(4, Any()).b(reader)
        assertEquals(1, stray.closeCount)
        reader.close()
        MultiHandler(4, Any()).b(reader)
    }

    @Test
    fun theFrameRingKeepsThreeSettledFramesAndClosesTheRest() {
        val ring = p.T_2()
        ring.c.X_3 = Any()
        val reader = K.i0_2()
        val keeper = MultiHandler(3, ring)
        val frames = List(4) { E.k0(null, settled()) }
        frames.forEach { reader.put(it); keeper.b(reader) }
        assertEquals(frames.drop(1).reversed(), ring.c.V.toList())
        assertEquals(listOf(1, 0, 0, 0), frames.map { it.closeCount })

        val unfocused = E.k0(null, Q.b_2(0, K.v_2(K.s_2.SCANNING, K.r_2.CONVERGED, K.t_2.CONVERGED)))
        val unbalanced = E.k0(null, Q.b_2(0, K.v_2(K.s_2.PASSIVE_FOCUSED, K.r_2.CONVERGED, K.t_2.SEARCHING)))
        val noResult = E.k0(null, Q.b_2(0, null))
        listOf(unfocused, unbalanced, noResult).forEach { reader.put(it); keeper.b(reader) }
        assertEquals(listOf(1, 1, 1), listOf(unfocused, unbalanced, noResult).map { it.closeCount })
        assertEquals(3, ring.c.V.size)
        reader.close()
        keeper.b(reader)
    }

    @Test
    fun shutdownReleasesEveryCameraAndCompletesAfterTheLast() {
        val root = E.B_2(context)
        val rotation = root.o.value
        rotation.c.add {}
        rotation.d = 1
        val cameras = listOf(K.E_2(), K.E_2())
        cameras.forEachIndexed { i, camera -> root.a.b["$i"] = camera }
        val shutdown = I1.N4.a(MultiHandler(0, root))
        assertTrue(root.a.b.isEmpty() && rotation.c.isEmpty() && rotation.d == -1)
        val deinit = root.a.d
        val again = I1.N4.a(MultiHandler(0, root))
        assertSame(deinit, root.a.d)
        cameras[0].onClosed()
        assertFalse(shutdown.isDone || again.isDone)
        cameras[1].onClosed()
        assertTrue(shutdown.isDone && again.isDone && root.a.d == null)
        assertTrue(I1.N4.a(MultiHandler(0, E.B_2(context))).isDone)
    }

    @Test
    fun futuresAreStoredOrCompletedByKind() {
        val done = CompletableFuture<Any?>()
        val passed = I1.N4.a(MultiHandler(6, Q1.a_2(done)))
        done.complete("value")
        assertEquals("value", passed.get())

        val settable = U.k_2()
        val output = U.m_2()
        val request = d0.i_2(CompletableFuture())
        MultiHandler(8, settable).m(request)
        assertEquals("SurfaceOutputImpl close future complete", MultiHandler(9, output).m(request))
        assertTrue(settable.o === request && output.f0 === request)

        val job = Job()
        val ended = I1.N4.a(MultiHandler(13, job))
        assertFalse(ended.isDone)
        job.cancel()
        assertTrue(ended.isCancelled)

        shadowOf(context.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val ids = I1.N4.a(MultiHandler(7, p.F_2(context, CoroutineScope(Dispatchers.Unconfined))))
        assertEquals(listOf("0"), ids.get())
    }

    @Test
    fun applyHandsItsInputOn() {
        val future = Q1.a_2(CompletableFuture.completedFuture("out"))
        assertSame(future, MultiHandler(0, A.o_2(0, { input: Any? -> if (input == "in") future else null })).apply("in"))
        val consumed = ArrayList<Any?>()
        assertEquals(null, MultiHandler(0, a0.c { consumed.add(it); null }).apply_2("in"))
        assertEquals(listOf("in"), consumed)
    }
}
