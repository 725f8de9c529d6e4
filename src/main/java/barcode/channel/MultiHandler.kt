package barcode.channel

import E.B_2
import E.C0_2
import E.J0_2
import E.k0
import E.p0_2
import E.s0_2
import E.y0_2

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage
import com.iqshift.qrstage.MainActivity

import dev.steenbakker.mobile_scanner.AnalyzerSuccessCallback
import dev.steenbakker.mobile_scanner.DetectionSpeed
import dev.steenbakker.mobile_scanner.FrameFailureListener
import dev.steenbakker.mobile_scanner.FrameSuccessHandler
import dev.steenbakker.mobile_scanner.MobileScanner
import dev.steenbakker.mobile_scanner.MobileScannerErrorCallback
import dev.steenbakker.mobile_scanner.MobileScannerHandler
import dev.steenbakker.mobile_scanner.NoCamera
import dev.steenbakker.mobile_scanner.SurfaceProducerCallback
import dev.steenbakker.mobile_scanner.SurfaceResultListener

import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry.SurfaceProducer

import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import wifi.WifiNetworkCallback

// All surface requests share one thread for their result listeners.
private val surfaceRequestExecutor = Executors.newSingleThreadExecutor()

/**
 * Each instance serves one role picked by kind, and every method casts target to the type that
 * role expects, so a kind paired with the wrong target type throws ClassCastException on first
 * use.
 */
class MultiHandler(val kind: Int, val target: Any) : d0.j_2, K.h0_2, BasicMessageChannel.Reply, P.a_2, m.a_2,
    MethodChannel.MethodCallHandler,

    s0_2, OnSuccessListener, OnFailureListener, OnCompleteListener, ZoomSuggestionOptions.ZoomCallback {

    constructor(scanner: MobileScanner, producer: SurfaceProducer
    ) : this(17, producer)

    override fun onSuccess(result: Any?) {
        when (kind) {
            18 -> (target as FrameSuccessHandler).onSuccess(result)
            else -> (target as AnalyzerSuccessCallback).onSuccess(result)
        }
    }

    override fun apply(input: Any?): Q1.a_2 = (target as A.o_2).h(input) as Q1.a_2

    override fun b(imageReader: K.i0_2) {
        when (kind) {
            2 -> {
                val cameraClosePendingCount = target as p0_2
                synchronized(cameraClosePendingCount.U) {
                    // The counter is bumped under the U lock before f runs outside it, so it
                    // already counts this reader while f is working.
                    cameraClosePendingCount.W++
                }

                cameraClosePendingCount.f(imageReader)
            }

            4 -> {
                // The image is acquired only to be closed at once; an IllegalStateException from
                // acquiring is swallowed so this listener never throws.
                try {
                    val request = imageReader.acquireLatestImage()
                    I1.I_2.a(
                        "CaptureNode",
                        "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = " + (request == null)
                    )
                    if (request != null) {
                        I1.b0_2.a()
                        I1.I_2.k(
                            "CaptureNode",
                            "Discarding ImageProxy which was inadvertently acquired: " + request
                        )
                        request.close()
                    }
                } catch (_: IllegalStateException) {

                }
            }

            else -> {
                val c = target as p.T_2
                try {
                    val image = imageReader.acquireLatestImage()
                    if (image != null) {
                        val cameraController = c.c
                        val metadata = image.f()
                        val keepImage: K.v_2? = if (metadata is Q.b_2) {
                            metadata.a
                        } else {
                            null
                        }
                        // Only frames with settled focus, exposure and white balance are queued
                        if (keepImage == null ||
                            (keepImage.g() != K.s_2.LOCKED_FOCUSED && keepImage.g() != K.s_2.PASSIVE_FOCUSED ||
                                (keepImage.d() != K.r_2.CONVERGED || keepImage.f() != K.t_2.CONVERGED))
                        ) {
                            // Frames whose focus, exposure or white balance have not settled are
                            // closed here so they do not hold a reader buffer.
                            image.close()
                        } else {
                            var oldestImage: Any? = null
                            synchronized(cameraController.W) {
                                // The deque holds at most 3 frames, newest first; at 3, the oldest
                                // is taken out by E() before the new frame is added, so the size
                                // never goes past 3.
                                if ((cameraController.V as ArrayDeque<Any?>).size >= 3) {
                                    oldestImage = cameraController.E()
                                }
                                (cameraController.V as ArrayDeque<Any?>).addFirst(image)
                            }
                            // The evicted frame is closed after the lock is released, and only
                            // when X_3 is non-null.
                            if (cameraController.X_3 != null && oldestImage != null) {
                                (oldestImage as k0).close()
                            }
                        }
                    }
                } catch (e: IllegalStateException) {
                    if (I1.I_2.f()) {
                        Log.e("CXCP", "Failed to acquire latest image")
                    }
                }
            }
        }
    }

    override fun c(surfaceRequest: J0_2) {
        val surfaceProducer = target as SurfaceProducer
        surfaceProducer.setCallback(SurfaceProducerCallback(23, surfaceRequest))
        val size = surfaceRequest.b
        surfaceProducer.setSize(size.width, size.height)
        val newSurface = surfaceProducer.surface
        surfaceRequest.a(newSurface, surfaceRequestExecutor, SurfaceResultListener(3, newSurface))
    }

    override fun reply(reply: Any?) {
        val outer = target as MultiHandler
        // A null or malformed reply counts as not handled; d is called exactly once either way.
        var handled = false
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (outer.target as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
    }

    fun onImageProxy(c0: C0_2) {
        when (kind) {
            1 -> (target as MultiHandler).onImageProxy(c0)

            else -> {
                val metadata = c0.Y
                val mobileScanner = target as MobileScanner
                val img = c0.V.t()
                // A proxy with no underlying image is closed and dropped before any throttling
                // state changes.
                if (img == null) {
                    c0.close()
                    return
                }
                val speed = mobileScanner.detectionSpeed
                val callback = mobileScanner.errorCallback
                // In NORMAL mode only one frame is let through per window; frames that arrive
                // while scannerTimeout is set are closed unprocessed.
                if (speed == DetectionSpeed.NORMAL && mobileScanner.scannerTimeout) {
                    c0.close()
                    return
                }
                if (speed == DetectionSpeed.NORMAL) {
                    mobileScanner.scannerTimeout = true
                    // scannerTimeout is cleared on the main looper after detectionTimeout
                    // milliseconds; with 500, at most about two frames per second reach the scanner.
                    Handler(Looper.getMainLooper()).postDelayed({
                        mobileScanner.scannerTimeout = false
                    }, mobileScanner.detectionTimeout)
                }
                val invertedBitmap = Ref.ObjectRef<Any?>()
                // The same completed flag and invertedBitmap holder go to every path that ends this
                // frame: conversion failure, missing scanner, success, failure and completion.
                val completed = AtomicBoolean(false)
                val inputImage: InputImage
                try {
                    if (mobileScanner.invertImage) {
                        val b = I1.n0_2.a(c0)
                        try {
                            invertedBitmap.element = I1.k6.a(b)
                        } finally {
                            b.recycle()
                        }
                        inputImage = InputImage.fromBitmap(invertedBitmap.element as Bitmap, metadata.d())
                    } else {
                        inputImage = mobileScanner.imageConverter.toInputImage(img, metadata.d())
                    }
                } catch (ex: Exception) {
                    // A conversion failure ends the frame and reports the message, falling back to
                    // toString when there is no localized message.
                    MobileScanner.closeFrame(completed, invertedBitmap, c0)
                    callback.onError(ex.localizedMessage ?: ex.toString())
                    return
                }
                val scanner: BarcodeScanner? = mobileScanner.scanner
                if (scanner == null) {
                    // With no scanner the frame is ended without any report.
                    MobileScanner.closeFrame(completed, invertedBitmap, c0)
                } else {
                    try {
                        val task = scanner.process(inputImage)
                        val executor = TaskExecutors.MAIN_THREAD
                        task.addOnSuccessListener(executor, MultiHandler(18, FrameSuccessHandler(mobileScanner, c0, inputImage, completed, invertedBitmap)))
                        task.addOnFailureListener(executor, FrameFailureListener(mobileScanner, completed, invertedBitmap, c0))
                        // The completion listener runs after success and failure alike, so the
                        // frame is always ended once the task finishes.
                        task.addOnCompleteListener(executor) { MobileScanner.closeFrame(completed, invertedBitmap, c0) }
                    } catch (e: Exception) {
                        MobileScanner.closeFrame(completed, invertedBitmap, c0)
                        callback.onError(e.localizedMessage ?: e.toString())
                    }
                }
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        with(target as MainActivity) {
            when (call.method) {
                "vibrate" -> {
                    try {
                        // Duration is in milliseconds and defaults to 120 when the caller sends
                        // none.
                        val duration: Int = call.argument<Int>("duration") ?: 120
                        // API 31 and later reach the vibrator through VibratorManager; older
                        // releases use the deprecated service directly.
                        val vibrator: Vibrator =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
                            } else {
                                @Suppress("DEPRECATION")
                                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(
                                VibrationEffect.createOneShot(duration.toLong(), VibrationEffect.DEFAULT_AMPLITUDE)
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator.vibrate(duration.toLong())
                        }

                        result.success(true)
                    } catch (e: Exception) {
                        result.error("VIBRATE_ERROR", e.message, null)
                    }
                }

                "playBeep" -> {
                    try {
                        // Volume 100 is the loudest ToneGenerator level; the beep lasts 150 ms,
                        // and the generator is released once it has ended.
                        val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                        Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 200)
                        result.success(true)
                    } catch (e: Exception) {
                        try {
                            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

                            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f)

                            result.success(true)
                        } catch (fallbackError: Exception) {
                            // If the click fallback also fails, the error reports the first
                            // exception's message, not the fallback's.
                            result.error("SOUND_ERROR", e.message, null)
                        }
                    }
                }

                "connectToWifi" -> {
                    val ssid = call.argument<String>("ssid") ?: ""
                    val password = call.argument<String>("password") ?: ""
                    val security = call.argument<String>("security") ?: "WPA"
                    val isHidden = call.argument<Boolean>("isHidden") ?: false

                    // Only whether a password is present is logged, never the password itself.
                    Log.d(
                        tag, "connectToWifi called with SSID='$ssid', security='$security', hasPassword=" +
                            "${password.isNotEmpty()}"
                    )

                    // An empty SSID fails at once with WIFI_FAILED and nothing is attempted.
                    if (ssid.isNotEmpty()) {
                        val connectivityManager =
                            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                        val wifiManager =
                            applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

                        @Suppress("DEPRECATION")
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && wifiManager != null) {
                            if (!wifiManager.isWifiEnabled) {
                                wifiManager.isWifiEnabled = true
                            }
                        }

                        var connected = false

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && connectivityManager != null) {
                            try {
                                Log.d(tag, "Attempting connection via WifiNetworkSpecifier")

                                // Unregister previous callback if exists
                                networkCallback?.let {
                                    try {
                                        connectivityManager.unregisterNetworkCallback(it)
                                    } catch (e: Exception) {
                                        Log.w(tag, "Could not unregister previous callback: ${e.message}")
                                    }
                                }

                                val specifierBuilder = WifiNetworkSpecifier.Builder()
                                    .setSsid(ssid)
                                    .setIsHiddenSsid(isHidden)

                                val isWpa3 = security.equals("WPA3", ignoreCase = true) ||
                                    security.equals("SAE", ignoreCase = true)
                                // An empty password makes the network open whatever the security
                                // value says.
                                val isOpen = security.equals("OPEN", ignoreCase = true) ||
                                    security.equals("nopass", ignoreCase = true) || password.isEmpty()

                                if (!isOpen && password.isNotEmpty()) {
                                    // Below R a WPA3 or SAE network is given its password as a
                                    // WPA2 passphrase.
                                    if (isWpa3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        specifierBuilder.setWpa3Passphrase(password)
                                    } else {
                                        specifierBuilder.setWpa2Passphrase(password)
                                    }
                                }

                                val specifier = specifierBuilder.build()

                                val request = NetworkRequest.Builder()
                                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .setNetworkSpecifier(specifier)
                                    .build()

                                val callback =
                                    WifiNetworkCallback(
                                        this,
                                        connectivityManager
                                    )

                                networkCallback = callback

                                connectivityManager.requestNetwork(request, callback)
                                // connected means the request was filed, not that the network was
                                // joined, so the legacy path is skipped from here on.
                                connected = true
                                Log.i(tag, "requestNetwork initiated successfully for SSID: $ssid")

                                if (wifiManager != null) {
                                    try {
                                        // The suggestion is extra; if it fails, the request
                                        // already filed still stands and the call still succeeds.
                                        val suggestionBuilder = WifiNetworkSuggestion.Builder()
                                            .setSsid(ssid)
                                            .setIsHiddenSsid(isHidden)
                                            .setIsAppInteractionRequired(true)

                                        if (!isOpen && password.isNotEmpty()) {
                                            if (isWpa3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                suggestionBuilder.setWpa3Passphrase(password)
                                            } else {
                                                suggestionBuilder.setWpa2Passphrase(password)
                                            }
                                        }
                                        val suggestion = suggestionBuilder.build()

                                        @android.annotation.SuppressLint("MissingPermission")
                                        val status = wifiManager.addNetworkSuggestions(listOf(suggestion))
                                        Log.d(tag, "addNetworkSuggestions status: $status")
                                    } catch (e: Exception) {
                                        Log.w(tag, "addNetworkSuggestions failed: ${e.message}")
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(tag, "WifiNetworkSpecifier error: ${e.message}", e)
                            }
                        }

                        if (!connected && wifiManager != null) {
                            try {
                                Log.d(tag, "Attempting legacy WifiConfiguration connection")
                                @Suppress("DEPRECATION")
                                val wifiConfig = WifiConfiguration()
                                // WifiConfiguration expects ASCII SSIDs and keys wrapped in double
                                // quotes.
                                wifiConfig.SSID = "\"$ssid\""
                                if (password.isNotEmpty()) {
                                    if (security.equals("WEP", ignoreCase = true)) {
                                        // A WEP key uses slot 0 with WEP40 group ciphers; any
                                        // other security value with a password is treated as a
                                        // pre-shared key.
                                        wifiConfig.wepKeys[0] = "\"$password\""
                                        wifiConfig.wepTxKeyIndex = 0
                                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                                    } else {
                                        wifiConfig.preSharedKey = "\"$password\""
                                    }
                                } else {
                                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                                }

                                @Suppress("DEPRECATION")
                                val netId = wifiManager.addNetwork(wifiConfig)
                                // addNetwork returns -1 when it could not add the configuration;
                                // then the settings screen is opened next.
                                if (netId != -1) {
                                    @Suppress("DEPRECATION")
                                    wifiManager.disconnect()
                                    @Suppress("DEPRECATION")
                                    wifiManager.enableNetwork(netId, true)
                                    @Suppress("DEPRECATION")
                                    wifiManager.reconnect()
                                    connected = true
                                    Log.i(tag, "Legacy WifiConfiguration connected to netId: $netId")
                                }
                            } catch (e: Exception) {
                                Log.e(tag, "Legacy WifiConfiguration error: ${e.message}", e)
                            }
                        }

                        // When both connection paths fail, the settings screen is opened and the
                        // call still replies true.
                        if (!connected) {
                            Log.w(tag, "Falling back to ACTION_WIFI_SETTINGS")
                            try {
                                val intent = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                startActivity(intent)
                            } catch (e: Exception) {
                                Log.e(tag, "ACTION_WIFI_SETTINGS error: ${e.message}", e)
                                result.error("WIFI_FAILED", "Failed to connect to Wi-Fi", null)
                                // Returning here keeps result.success(true) below from sending a second
                                // reply.
                                return
                            }
                        }

                        result.success(true)
                    } else {
                        Log.e(tag, "SSID is empty")
                        result.error("WIFI_FAILED", "Failed to connect to Wi-Fi", null)
                    }
                }

                "openWifiSettings" -> {
                    try {
                        // NEW_TASK lets the settings screen start as a task of its own.
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("UNAVAILABLE", e.message, null)
                    }
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * For every kind the request is stored or completed elsewhere, and the returned string is the
     * value of m.
     */
    override fun m(request: d0.i_2): Any {
        return when (kind) {
            0 -> {
                val binder = target as B_2

                binder.n.f()
                // The injector is only reset if the lazy value o was already created; the reset
                // happens under its own lock.
                if (binder.o.a()) {
                    val injector = binder.o.value as y0_2
                    synchronized(injector.a) {
                        injector.b.disable()
                        injector.c.clear()
                        injector.d = -1
                    }
                }

                val cameraX = binder.a
                val lock = cameraX.a
                val shutdownFuture: Q1.a_2
                synchronized(lock) {
                    // With nothing registered, the stored shutdown future is reused, or P.h_2.W
                    // when none exists yet.
                    if (cameraX.b.isEmpty()) {
                        shutdownFuture = cameraX.d ?: P.h_2.W
                    } else {
                        var future = cameraX.d
                        // The shutdown future is created once and reused by later calls while b
                        // still holds entries.
                        if (future == null) {
                            future = I1.N4.a(MultiHandler(5, cameraX))
                            cameraX.d = future
                        }
                        shutdownFuture = future
                        // Entries move into c before release starts, and b is cleared while the
                        // lock is still held, so a second call finds b empty.
                        cameraX.c.addAll(cameraX.b.values)
                        for (e_ in cameraX.b.values as Collection<K.E_2>) {
                            e_.release().a(
                                E.c(8, cameraX, e_),
                                I1.e0_2.a()
                            )
                        }
                        cameraX.b.clear()
                    }
                }

                shutdownFuture.a(
                    E.c(
                        1,
                        binder,
                        request
                    ),
                    binder.d
                )

                "CameraX shutdownInternal"
            }

            5 -> {
                with(target as K.O_2) {
                    synchronized(a) {
                        e = request
                    }
                }
                "CameraRepository-deinit"
            }

            6 -> {
                val future = target as Q1.a_2
                P.f.e(false, future, request, I1.e0_2.a())
                "nonCancellationPropagating[$future]"
            }

            8 -> {
                with(target as U.k_2) {
                    o = request
                    "SettableFuture hashCode: ${hashCode()}"
                }

            }

            9 -> {
                with(target as U.m_2) {
                    f0 = request
                    "SurfaceOutputImpl close future complete"
                }

            }

            13 -> {
                (target as Job).invokeOnCompletion(A.o_2(5, request))
                "Job.asListenableFuture"
            }

            else -> {
                with(target as p.F_2) {
                    g.launch(block = p.B_2(this, request, null))
                    "FetchData for PipeCameraPresence0"
                }
            }
        }
    }

    /**
     * The scanner is closed when the task finishes, whatever its outcome.
     */
    override fun onComplete(task: Task) {
        (target as BarcodeScanner).close()
    }

    override fun onFailure(e: Exception) {
        (target as MobileScannerErrorCallback).onError(e.localizedMessage ?: e.toString())
    }

    override fun setZoom(zoom: Float): Boolean = try {
        // A missing mobileScanner throws NullPointerException, which is not caught; only a missing camera
        // returns false.
        val scanner = (target as MobileScannerHandler).mobileScanner!!
        val scale = zoom.toDouble()
        val camera = scanner.camera ?: throw NoCamera()
        val cameraControl = camera.q()
        // A null camera control still yields true without changing the zoom.
        if (cameraControl != null) {
            (cameraControl as K.b_2).f(scale.toFloat())
        }
        true
    } catch (_: NoCamera) {
        false
    }

    override fun apply_2(input: Any?): Any? = (target as a0.c).h(input) as Void?
}
