/*
 * Tests the barcode-analysis path under Robolectric. QR codes are drawn with ZXing into bitmaps,
 * wrapped as frames and passed through MultiHandler into a MobileScanner. The scanner reports
 * found codes into found and error messages into errors. The main looper is idled after each batch
 * so that callbacks posted to the main thread run before the assertions. The checks cover results
 * per frame, closing each frame exactly once, light-on-dark inversion, the 500 ms NORMAL-speed
 * window, frames that cannot be scanned, and the listeners used for a still-image scan.
 */
package barcode.channel

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.camera.core.ImageProxy
import androidx.camera.core.SettableImageProxy
import androidx.camera.core.impl.CameraCaptureResultImageInfo
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.steenbakker.mobile_scanner.AnalyzerSuccessCallback
import dev.steenbakker.mobile_scanner.DetectionSpeed
import dev.steenbakker.mobile_scanner.MobileScanner
import dev.steenbakker.mobile_scanner.MobileScannerErrorCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * Each entry is whatever the success callback delivered for one frame; the tests read it as a
     * list of decoded texts.
     */
    private val found = ArrayList<Any?>()
    private val errors = ArrayList<String>()

    /** QR codes side by side, dark on light unless [inverted]. */
    private fun codes(vararg texts: String, inverted: Boolean = false): Bitmap {
        // Each code gets a 200-pixel-wide cell. maxOf keeps the width at least 200 for a call with
        // no texts, because Bitmap.createBitmap rejects a zero width.
        val bitmap = Bitmap.createBitmap(200 * maxOf(texts.size, 1), 200, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(if (inverted) Color.BLACK else Color.WHITE)
        texts.forEachIndexed { i, text ->
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
            for (x in 0 until 200) for (y in 0 until 200) {
                // A set matrix bit is a dark module; code i is drawn at x offset 200 * i. For
                // example, the second code's column 0 lands at bitmap column 200.
                if (matrix[x, y]) bitmap.setPixel(200 * i + x, y, if (inverted) Color.WHITE else Color.BLACK)
            }
        }
        return bitmap
    }

    /**
     * The rotation defaults to 90. The capture result is null, which the analysis path does not
     * need.
     */
    private fun frame(image: Bitmap?, rotation: Int = 90) = ImageProxy(image, CameraCaptureResultImageInfo(rotation, null))

    private fun scanner(speed: DetectionSpeed = DetectionSpeed.UNRESTRICTED, invert: Boolean = false, scanner: BarcodeScanner? = BarcodeScanner()) =
        MobileScanner(scanner, { found.add(it) }, { errors.add(it) }, speed, 500, invert)

    /** Hands [frames] to the analyzer as the camera does, and lets the main thread run. */
    private fun analyze(mobileScanner: MobileScanner, vararg frames: ImageProxy) {
        // Kind 1 over kind 0 over the scanner is the analyzer that the camera feeds. Each frame is
        // wrapped in SettableImageProxy, whose close() closes the underlying frame, so closeCount
        // counts closes made through the analyzer.
        val analyzer = MultiHandler(1, MultiHandler(0, mobileScanner))
        frames.forEach { analyzer.onImageProxy(SettableImageProxy(it)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun framesReportTheCodesTheyHoldOnceAndAreClosedOnce() {
        val two = frame(codes("first", "second"))
        val none = frame(codes())
        analyze(scanner(), two, none)
        // Decoding order within one frame is not fixed, so both sides are sorted. A frame with no
        // code still reports an empty list.
        assertEquals(listOf(listOf("first", "second").sorted(), emptyList<String>()), found.map { (it as List<String>).sorted() })
        assertEquals(listOf(1, 1), listOf(two.closeCount, none.closeCount))
    }

    @Test
    fun invertedFramesFindLightOnDarkCodes() {
        analyze(scanner(invert = true), frame(codes("light", inverted = true)))
        assertEquals(listOf(listOf("light")), found)
    }

    @Test
    fun normalSpeedClosesFramesInsideTheWindowUnprocessed() {
        val mobileScanner = scanner(DetectionSpeed.NORMAL)
        // At NORMAL speed the first frame is scanned and scannerTimeout is set. The second frame,
        // arriving inside the window, is closed unscanned. Advancing the main looper by 500 ms
        // clears the flag.
        val second = frame(codes("late"))
        analyze(mobileScanner, frame(codes("early")), second)
        assertEquals(listOf(listOf("early")), found)
        assertEquals(1, second.closeCount)
        assertTrue(mobileScanner.scannerTimeout)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(!mobileScanner.scannerTimeout)
    }

    @Test
    fun framesThatCannotBeScannedAreClosedWithoutResults() {
        val empty = frame(null)
        val unscanned = frame(codes("x"))
        analyze(scanner(), empty)
        analyze(scanner(scanner = null), unscanned)
        val tilted = frame(codes("y"), rotation = 45)
        analyze(scanner(), tilted)
        assertEquals(listOf(1, 1, 1), listOf(empty.closeCount, unscanned.closeCount, tilted.closeCount))
        assertTrue(found.isEmpty())
        assertEquals(listOf("Invalid rotation: 45"), errors)
    }

    @Test
    fun stillImagesReportBarcodesOrTheFailureAndCloseTheScanner() {
        val scanner = BarcodeScanner()
        val task = scanner.process(InputImage.fromBitmap(codes("still"), 0))
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, MultiHandler(0, AnalyzerSuccessCallback { found.add((it as List<*>).map { b -> (b as Barcode).rawValue }) }))
        task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, MultiHandler(0, scanner))
        val failed = Task().apply { setException(IllegalStateException("camera gone")) }
        failed.addOnFailureListener(TaskExecutors.MAIN_THREAD, MultiHandler(0, MobileScannerErrorCallback { errors.add(it) }))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf("still")), found)
        assertEquals(listOf("camera gone"), errors)
        // Reusing the closed scanner for a live frame reports "BarcodeScanner is closed" as an
        // error, after the earlier failure message.
        analyze(scanner(scanner = scanner), frame(codes("after")))
        assertEquals(listOf("camera gone", "BarcodeScanner is closed"), errors)
    }
}
