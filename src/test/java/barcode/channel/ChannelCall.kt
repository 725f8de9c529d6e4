package barcode.channel

import com.iqshift.qrstage.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: launches MainActivity and, as the Dart side would, sends it one call over its
 * channel, then prints the reply. Run with `mvn -B -q test -Dtest=ChannelCall -Dmethod=… -Dargs='{…}'`.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelCall {
    @Test
    fun send() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val method = System.getProperty("method") ?: "vibrate"
        val json = JSONObject(System.getProperty("args") ?: "{}")
        val arguments = json.keys().asSequence().associateWith { json.get(it) }
        val reply = activity.flutterEngine.invokeMethod(MainActivity.CHANNEL, method, arguments)
        println("${activity.packageName} $method $arguments -> $reply")
    }
}
