/*
 * Routes many kinds of Android, CameraX, ML Kit and Flutter callbacks through one class that picks
 * its behaviour from the integer kind given at construction and casts target to the type that kind
 * expects. Camera frames arrive through onImageAvailable and onImageProxy, and scanner frames go
 * to an ML Kit BarcodeScanner whose results come back through new kind 18 instances and the
 * listener objects built next to them. Flutter platform calls reach onMethodCall with target cast
 * to the activity, and attachCompleter connects CallbackToFutureAdapter futures to CameraX
 * shutdown, repository deinit and coroutine work. A kind and target that do not match throw
 * ClassCastException at the first cast. The module-level executor, the scanner's scannerTimeout
 * flag and the camera repository lock are shared between calls.
 */
package barcode.channel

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

import androidx.camera.camera2.pipe.FetchCameraIds
import androidx.camera.camera2.pipe.PipeCameraPresence
import androidx.camera.camera2.pipe.ZslControl
import androidx.camera.core.*
import androidx.camera.core.impl.*
import androidx.camera.core.impl.CameraCaptureMetaData.AeState
import androidx.camera.core.impl.CameraCaptureMetaData.AfState
import androidx.camera.core.impl.CameraCaptureMetaData.AwbState
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.impl.utils.futures.SettableFuture
import androidx.camera.core.processing.SurfaceOutputImpl
import androidx.concurrent.futures.CallbackToFutureAdapter

import com.google.android.gms.tasks.*
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage
import com.iqshift.qrstage.MainActivity

import dev.steenbakker.mobile_scanner.*

import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry.SurfaceProducer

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
 * Methods that branch with when read kind on every call. Methods without a when ignore kind and
 * cast target to one fixed type, so an instance only works through the interfaces whose cast fits
 * its target.
 */
class MultiHandler(val kind: Int, val target: Any) : CallbackToFutureAdapter.Resolver,
    ImageReaderProxy.OnImageAvailableListener, BasicMessageChannel.Reply, AsyncFunction, m.a_2,
    MethodChannel.MethodCallHandler, Preview.SurfaceProvider, OnSuccessListener, OnFailureListener,
    OnCompleteListener, ZoomSuggestionOptions.ZoomCallback {

    // The scanner argument is not stored. Only the producer is kept, as the target that
    // onSurfaceRequested casts to SurfaceProducer, and kind is fixed at 17, which the multi-kind
    // methods here handle only in their else branches.
    constructor(scanner: MobileScanner, producer: SurfaceProducer
    ) : this(17, producer)

    // onImageProxy creates kind 18 instances for scanner tasks, so success results of those tasks
    // go to FrameSuccessHandler. Every other kind expects an AnalyzerSuccessCallback target.
    override fun onSuccess(result: Any?) {
        when (kind) {
            18 -> (target as FrameSuccessHandler).onSuccess(result)
            else -> (target as AnalyzerSuccessCallback).onSuccess(result)
        }
    }

    // Hands the input to h on the target and casts what comes back to ListenableFuture; a result
    // of any other type throws ClassCastException here.
    override fun apply(input: Any?): ListenableFuture<*> = (target as A.o_2).h(input) as ListenableFuture<*>

    override fun onImageAvailable(imageReader: ImageReaderProxy) {
        // Kind 2 counts the reader and hands it on, kind 4 drains and discards, and every other
        // kind feeds the zero-shutter-lag ring buffer of a ZslControl target.
        when (kind) {
            2 -> {
                val imageHandler = target as CountingImageHandler
                synchronized(imageHandler.lock) {
                    // The counter is bumped under the lock before handleLatestImage runs outside
                    // it, so it already counts this reader while handleLatestImage is working.
                    imageHandler.pendingCount++
                }

                // The reader itself is passed on, not an image, so acquiring the image is left to
                // handleLatestImage.
                imageHandler.handleLatestImage(imageReader)
            }

            // In this branch an image that arrives is acquired only so it can be closed. An
            // IllegalStateException from acquireLatestImage is swallowed without logging.
            4 -> {
                try {
                    // acquireLatestImage gives null when nothing is queued, and the debug log
                    // records which case occurred.
                    val image = imageReader.acquireLatestImage()
                    Logger.d(
                        "CaptureNode",
                        "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = " + (image == null)
                    )
                    if (image != null) {
                        I1.b0_2.a()
                        Logger.w(
                            "CaptureNode",
                            "Discarding ImageProxy which was inadvertently acquired: " + image
                        )
                        // Closing releases the acquired frame back to the reader.
                        image.close()
                    }
                } catch (_: IllegalStateException) {

                }
            }

            else -> {
                // Frames are kept only when their capture metadata shows the 3A routines have
                // settled, so later captures can draw on recent frames.
                val zslControl = target as ZslControl
                try {
                    val image = imageReader.acquireLatestImage()
                    if (image != null) {
                        val ringBuffer = zslControl.ringBuffer
                        val metadata = image.imageInfo
                        // Only a CameraCaptureResultImageInfo carries a CameraCaptureResult. Any
                        // other metadata gives null, and the frame is then dropped below.
                        val captureResult: CameraCaptureResult? = if (metadata is CameraCaptureResultImageInfo) {
                            metadata.cameraCaptureResult
                        } else {
                            null
                        }
                        // Only frames with settled focus, exposure and white balance are queued
                        if (captureResult == null ||
                            (captureResult.afState != AfState.LOCKED_FOCUSED &&
                                captureResult.afState != AfState.PASSIVE_FOCUSED ||
                                (captureResult.aeState != AeState.CONVERGED || captureResult.awbState != AwbState.CONVERGED))
                        ) {
                            // Example: afState PASSIVE_FOCUSED with aeState and awbState CONVERGED
                            // is queued. LOCKED_FOCUSED with awbState still searching, or a frame
                            // with no capture result, is closed here.
                            image.close()
                        } else {
                            // The evicted frame is captured inside the lock but closed after the
                            // lock is released.
                            var oldestImage: Any? = null
                            synchronized(ringBuffer.lock) {
                                // The deque holds at most 3 frames, newest first; at 3, the oldest
                                // is taken out by dequeueOldest() before the new frame is added, so
                                // the size never goes past 3.
                                if (ringBuffer.images.size >= 3) {
                                    // Example: with frames F1, F2, F3 held and F4 arriving,
                                    // dequeueOldest removes the oldest, F4 goes to the front, and
                                    // the size stays 3.
                                    oldestImage = ringBuffer.dequeueOldest()
                                }
                                ringBuffer.images.addFirst(image)
                            }
                            // The evicted frame is closed only when ringBuffer.X_3 is non-null.
                            if (ringBuffer.X_3 != null && oldestImage != null) {
                                (oldestImage as ImageProxy).close()
                            }
                        }
                    }
                } catch (e: IllegalStateException) {
                    // An acquisition failure is logged only when error logging is enabled. The
                    // frame is lost and nothing is rethrown.
                    if (Logger.isErrorEnabled()) {
                        Log.e("CXCP", "Failed to acquire latest image")
                    }
                }
            }
        }
    }

    // Wires a Flutter SurfaceProducer to a CameraX SurfaceRequest. The producer's callback, built
    // with kind 23, keeps a reference to the request. The producer is then resized to the
    // requested resolution before its surface is read and handed over.
    override fun onSurfaceRequested(surfaceRequest: SurfaceRequest) {
        val surfaceProducer = target as SurfaceProducer
        surfaceProducer.setCallback(SurfaceProducerCallback(23, surfaceRequest))
        val size = surfaceRequest.resolution
        surfaceProducer.setSize(size.width, size.height)
        val newSurface = surfaceProducer.surface
        // SurfaceResultListener gets the same surface with kind 3, and its result callback runs on
        // the shared single-thread executor.
        surfaceRequest.provideSurface(newSurface, surfaceRequestExecutor, SurfaceResultListener(3, newSurface))
    }

    override fun reply(reply: Any?) {
        // The target is itself a MultiHandler whose own target is the EventResponseHandler, so the
        // response handler sits two wrappers deep.
        val outer = target as MultiHandler
        // A null or malformed reply counts as not handled; onFrameworkResponse is called exactly
        // once either way.
        var handled = false
        if (reply != null) {
            try {
                // Example: {"handled": true} gives true, while {} throws JSONException because the
                // key is missing, which is logged and leaves false.
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (outer.target as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
    }

    fun onImageProxy(frame: SettableImageProxy) {
        // Kind 1 only forwards the frame to the inner MultiHandler; any other kind runs the
        // scanning pipeline against a MobileScanner target.
        when (kind) {
            1 -> (target as MultiHandler).onImageProxy(frame)

            else -> {
                val metadata = frame.imageInfo
                val mobileScanner = target as MobileScanner
                val img = frame.imageProxy.image
                // A proxy with no underlying media image is closed and dropped, and no error is
                // reported.
                if (img == null) {
                    frame.close()
                    return
                }
                // The speed and error callback are read once, so the whole frame uses the values
                // current at its arrival.
                val speed = mobileScanner.detectionSpeed
                val callback = mobileScanner.errorCallback
                // In NORMAL mode only one frame is let through per window; frames that arrive
                // while scannerTimeout is set are closed unprocessed.
                if (speed == DetectionSpeed.NORMAL && mobileScanner.scannerTimeout) {
                    frame.close()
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
                // The holder is filled only on the inversion path and stays null otherwise. It is
                // a shared reference so the listeners added later see the bitmap set here.
                val invertedBitmap = Ref.ObjectRef<Any?>()
                // The same completed flag and invertedBitmap holder go to every path that ends this
                // frame: conversion failure, missing scanner, success, failure and completion.
                val completed = AtomicBoolean(false)
                val inputImage: InputImage
                try {
                    if (mobileScanner.invertImage) {
                        // The frame is converted to a bitmap and an inverted copy is kept. The
                        // source bitmap is recycled through finally even if inversion throws.
                        val bitmap = frame.toBitmap()
                        try {
                            invertedBitmap.element = ImageInverter.invert(bitmap)
                        } finally {
                            bitmap.recycle()
                        }
                        // Both paths keep the frame's rotationDegrees. The plain path passes the
                        // media image through imageConverter instead of building a bitmap.
                        inputImage = InputImage.fromBitmap(invertedBitmap.element as Bitmap, metadata.rotationDegrees)
                    } else {
                        inputImage = mobileScanner.imageConverter.toInputImage(img, metadata.rotationDegrees)
                    }
                } catch (ex: Exception) {
                    // A conversion failure closes the frame and reports the message, falling back
                    // to toString when localizedMessage is null.
                    MobileScanner.closeFrame(completed, invertedBitmap, frame)
                    callback.onError(ex.localizedMessage ?: ex.toString())
                    return
                }
                val scanner: BarcodeScanner? = mobileScanner.scanner
                if (scanner == null) {
                    // With no scanner, the frame is closed without reporting an error.
                    MobileScanner.closeFrame(completed, invertedBitmap, frame)
                } else {
                    try {
                        // process is asynchronous. All three listeners run on the main thread, and
                        // the completion listener closes the frame whatever the outcome, sharing
                        // the completed flag with the other two.
                        val task = scanner.process(inputImage)
                        val executor = TaskExecutors.MAIN_THREAD
                        task.addOnSuccessListener(executor,
                            MultiHandler(18, FrameSuccessHandler(mobileScanner, frame, inputImage, completed, invertedBitmap)))
                        task.addOnFailureListener(executor, FrameFailureListener(mobileScanner, completed, invertedBitmap, frame))
                        task.addOnCompleteListener(executor) { MobileScanner.closeFrame(completed, invertedBitmap, frame) }
                    } catch (e: Exception) {
                        // Reached when process or listener registration throws synchronously. The
                        // frame is closed and the error is reported at once.
                        MobileScanner.closeFrame(completed, invertedBitmap, frame)
                        callback.onError(e.localizedMessage ?: e.toString())
                    }
                }
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Through with, getSystemService, startActivity, tag, networkCallback and
        // applicationContext all resolve against the activity. Each handled method sends one
        // reply, and unknown methods get notImplemented.
        with(target as MainActivity) {
            when (call.method) {
                "vibrate" -> {
                    try {
                        // A missing duration defaults to 120 ms. Example: a duration argument of
                        // 300 vibrates for 300 ms.
                        val duration: Int = call.argument<Int>("duration") ?: 120
                        // From API 31 the default vibrator comes from VibratorManager; older
                        // releases use the deprecated vibrator service.
                        val vibrator: Vibrator =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
                            } else {
                                @Suppress("DEPRECATION")
                                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            }

                        // From API 26 a one-shot effect at default amplitude is used; older
                        // releases take the raw duration.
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
                        // Any exception from the service lookup or the vibration is reported as
                        // VIBRATE_ERROR.
                        result.error("VIBRATE_ERROR", e.message, null)
                    }
                }

                "playBeep" -> {
                    try {
                        // The beep is at the loudest level and lasts 150 ms; the generator is
                        // released once it has ended.
                        val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                        // The 200 ms delay is 50 ms past the end of the 150 ms tone.
                        Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 200)
                        result.success(true)
                    } catch (e: Exception) {
                        // If the tone generator fails, a key-click sound effect is tried instead.
                        // The error reported when both fail carries the first exception's message.
                        try {
                            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

                            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f)

                            result.success(true)
                        } catch (fallbackError: Exception) {
                            result.error("SOUND_ERROR", e.message, null)
                        }
                    }
                }

                "connectToWifi" -> {
                    // Missing arguments become an empty SSID, an empty password, security "WPA"
                    // and a visible network.
                    val ssid = call.argument<String>("ssid") ?: ""
                    val password = call.argument<String>("password") ?: ""
                    val security = call.argument<String>("security") ?: "WPA"
                    val isHidden = call.argument<Boolean>("isHidden") ?: false

                    // The log records only whether a password was given, not its value.
                    Log.d(
                        tag, "connectToWifi called with SSID='$ssid', security='$security', hasPassword=" +
                            "${password.isNotEmpty()}"
                    )

                    // An empty SSID skips every connection path and replies WIFI_FAILED.
                    if (ssid.isNotEmpty()) {
                        val connectivityManager =
                            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                        val wifiManager =
                            applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

                        // Below API 29, Wi-Fi is switched on first if it is off; from API 29 this
                        // step is skipped.
                        @Suppress("DEPRECATION")
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && wifiManager != null) {
                            if (!wifiManager.isWifiEnabled) {
                                wifiManager.isWifiEnabled = true
                            }
                        }

                        // connected records that a connection path was started, not that the
                        // device joined the network. It decides whether the legacy path and then
                        // the settings screen are tried, in that order.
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

                                // Example: security "sae" counts as WPA3. Security "WPA" with an
                                // empty password counts as open, so no passphrase is set.
                                val isWpa3 = security.equals("WPA3", ignoreCase = true) ||
                                    security.equals("SAE", ignoreCase = true)
                                val isOpen = security.equals("OPEN", ignoreCase = true) ||
                                    security.equals("nopass", ignoreCase = true) || password.isEmpty()

                                if (!isOpen && password.isNotEmpty()) {
                                    // A WPA3 passphrase is used only from API 30. On API 29 a WPA3
                                    // network is given a WPA2 passphrase instead.
                                    if (isWpa3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        specifierBuilder.setWpa3Passphrase(password)
                                    } else {
                                        specifierBuilder.setWpa2Passphrase(password)
                                    }
                                }

                                val specifier = specifierBuilder.build()

                                // The request asks for Wi-Fi transport bound to the specifier,
                                // with the internet capability removed so the network does not
                                // need internet access to match.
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

                                // The callback is stored on the activity so the next call can
                                // unregister it before requesting again.
                                networkCallback = callback

                                connectivityManager.requestNetwork(request, callback)
                                // Set right after requestNetwork returns; if anything before it
                                // throws, connected stays false and the legacy path runs.
                                connected = true
                                Log.i(tag, "requestNetwork initiated successfully for SSID: $ssid")

                                // A matching network suggestion is added as well. Its failure is
                                // only logged and does not change connected.
                                if (wifiManager != null) {
                                    try {
                                        // The suggestion uses the same WPA3, WPA2 or open choice
                                        // as the specifier above.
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
                                // Errors caught here occur before connected is set, so the legacy
                                // path gets its turn.
                                Log.e(tag, "WifiNetworkSpecifier error: ${e.message}", e)
                            }
                        }

                        // Runs below API 29, when the specifier path threw, or when no
                        // ConnectivityManager was available.
                        if (!connected && wifiManager != null) {
                            try {
                                Log.d(tag, "Attempting legacy WifiConfiguration connection")
                                @Suppress("DEPRECATION")
                                val wifiConfig = WifiConfiguration()
                                // WifiConfiguration expects string SSIDs and keys in double
                                // quotes. Example: the SSID Home is stored as "Home" with the
                                // quotes included.
                                wifiConfig.SSID = "\"$ssid\""
                                if (password.isNotEmpty()) {
                                    // WEP puts the key in slot 0 with no key management and a
                                    // WEP40 cipher. Any other security with a password uses
                                    // preSharedKey, and no password gives an open network.
                                    if (security.equals("WEP", ignoreCase = true)) {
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
                                // addNetwork gives -1 on failure, which leaves connected false so
                                // the settings screen opens.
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

                        // The settings screen is the last resort. Opening it still leads to a
                        // success reply below.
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

                        // A true reply means a connection path or the settings screen was started,
                        // not that the device has joined the network.
                        result.success(true)
                    } else {
                        Log.e(tag, "SSID is empty")
                        result.error("WIFI_FAILED", "Failed to connect to Wi-Fi", null)
                    }
                }

                "openWifiSettings" -> {
                    try {
                        // Opens the same Wi-Fi settings screen, and any failure to start it is
                        // reported as UNAVAILABLE.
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
     * value of attachCompleter.
     */
    override fun attachCompleter(request: CallbackToFutureAdapter.Completer): Any {
        // Kind 0 shuts CameraX down, 5 stores the repository deinit completer, 6 forwards another
        // future, 8 and 9 store completers, 13 waits on a coroutine Job, and every other kind
        // fetches camera ids for a PipeCameraPresence.
        return when (kind) {
            0 -> {
                val cameraX = target as CameraX

                // quitSafely lets messages already due on the scheduler thread run before it
                // stops.
                cameraX.schedulerHandlerThread.quitSafely()
                // The rotation provider is only reset if it was already created; the reset
                // happens under its own lock.
                if (cameraX.rotationProvider.isInitialized()) {
                    // Inside the lock the orientation listener is disabled, all rotation listeners
                    // are dropped, and rotation goes back to -1.
                    val rotationProvider = cameraX.rotationProvider.value
                    synchronized(rotationProvider.lock) {
                        rotationProvider.orientationListener.disable()
                        rotationProvider.listeners.clear()
                        rotationProvider.rotation = -1
                    }
                }

                val cameraRepository = cameraX.cameraRepository
                val shutdownFuture: ListenableFuture<*>
                synchronized(cameraRepository.camerasLock) {
                    // With nothing registered, the stored deinit future is reused, or a future
                    // already done when none exists yet.
                    if (cameraRepository.cameras.isEmpty()) {
                        // Example: with no cameras and no stored future, an already-completed
                        // future is used, so the listener added below runs right away on
                        // cameraExecutor.
                        shutdownFuture = cameraRepository.deinitFuture ?: Futures.immediateFuture(null)
                    } else {
                        var future = cameraRepository.deinitFuture
                        // The deinit future is created once and reused by later calls while
                        // cameras still holds entries.
                        if (future == null) {
                            // getFuture calls attachCompleter at once on a kind 5 instance, which
                            // takes camerasLock again on this thread. JVM monitors are reentrant,
                            // so this does not block.
                            future = CallbackToFutureAdapter.getFuture(MultiHandler(5, cameraRepository))
                            cameraRepository.deinitFuture = future
                        }
                        shutdownFuture = future
                        // Cameras move into releasingCameras before release starts, and cameras is
                        // cleared while the lock is still held, so a second call finds it empty.
                        cameraRepository.releasingCameras.addAll(cameraRepository.cameras.values)
                        for (camera in cameraRepository.cameras.values) {
                            // Each camera's release future gets a listener built by E.c with kind
                            // 8, the repository and that camera, run on the direct executor.
                            camera.release().addListener(
                                E.c(8, cameraRepository, camera),
                                CameraXExecutors.directExecutor()
                            )
                        }
                        cameraRepository.cameras.clear()
                    }
                }

                // Once the shutdown future finishes, the listener built by E.c with kind 1 runs on
                // cameraExecutor with this request handed to it.
                shutdownFuture.addListener(
                    E.c(
                        1,
                        cameraX,
                        request
                    ),
                    cameraX.cameraExecutor
                )

                "CameraX shutdownInternal"
            }

            5 -> {
                // camerasLock guards deinitCompleter, the same lock kind 0 holds while it creates
                // the deinit future.
                with(target as CameraRepository) {
                    synchronized(camerasLock) {
                        deinitCompleter = request
                    }
                }
                "CameraRepository-deinit"
            }

            6 -> {
                val future = target as ListenableFuture<*>
                // The source future's outcome is forwarded to request through propagateTransform,
                // with its flag false, on the direct executor.
                Futures.propagateTransform(false, future, request, CameraXExecutors.directExecutor())
                "nonCancellationPropagating[$future]"
            }

            8 -> {
                with(target as SettableFuture) {
                    // The completer is stored on the SettableFuture, which completes its future
                    // through it later.
                    completer = request
                    "SettableFuture hashCode: ${hashCode()}"
                }

            }

            9 -> {
                with(target as SurfaceOutputImpl) {
                    // The completer is stored on the surface output and completes its close future
                    // later.
                    closeFutureCompleter = request
                    "SurfaceOutputImpl close future complete"
                }

            }

            // The request is wrapped with kind 5 and run when the Job completes.
            13 -> {
                (target as Job).invokeOnCompletion(A.o_2(5, request))
                "Job.asListenableFuture"
            }

            else -> {
                // Kinds with no branch of their own, such as 17, end up here and need a
                // PipeCameraPresence target. The FetchCameraIds block is launched in its scope
                // with the request.
                with(target as PipeCameraPresence) {
                    scope.launch(block = FetchCameraIds(this, request, null))
                    "FetchData for PipeCameraPresence0"
                }
            }
        }
    }

    // Closes the target scanner once the task finishes, whatever its outcome.
    override fun onComplete(task: Task) {
        (target as BarcodeScanner).close()
    }

    // Reports the failure message, falling back to toString when localizedMessage is null.
    override fun onFailure(e: Exception) {
        (target as MobileScannerErrorCallback).onError(e.localizedMessage ?: e.toString())
    }

    override fun setZoom(zoom: Float): Boolean = try {
        // A missing mobileScanner throws NullPointerException, which is not caught; only a missing camera
        // returns false.
        val scanner = (target as MobileScannerHandler).mobileScanner!!
        // NoCamera is thrown only to leave the try block, and the catch below turns it into false.
        val camera = scanner.camera ?: throw NoCamera()
        val cameraControl = camera.cameraControl
        if (cameraControl != null) {
            // When the camera has no control, the ratio is not applied, yet true is still
            // returned. Example: a camera with a control and zoom 2.0 requests a 2.0 ratio and
            // returns true.
            cameraControl.setZoomRatio(zoom)
        }
        true
    } catch (_: NoCamera) {
        false
    }

    // Hands the input to h on the target and casts the result to Void?, so any non-null result
    // throws ClassCastException.
    override fun apply_2(input: Any?): Any? = (target as a0.c).h(input) as Void?
}
