package barcode.channel

import com.iqshift.qrstage.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start: sends MainActivity one call as the Dart side would and prints the reply (see README). */
@RunWith(RobolectricTestRunner::class)
class ChannelCall {
    @Test
    fun send() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The method and its JSON arguments come from the system properties "method" and "args";
        // without them, vibrate is sent with no arguments.
        val method = System.getProperty("method") ?: "vibrate"
        val json = JSONObject(System.getProperty("args") ?: "{}")
        // Only top-level keys become arguments; nested values stay org.json objects.
        val arguments = json.keys().asSequence().associateWith { json.get(it) }
        val reply = activity.flutterEngine.invokeMethod(MainActivity.CHANNEL, method, arguments)
        println("${activity.packageName} $method $arguments -> $reply")
    }
}
