/*
 * Sends calls to MainActivity's "barcode/channel" method channel through
 * flutterEngine.invokeMethod, as the Dart side would, and compares the reply text. Replies read as
 * "success: true", "error CODE: message" or "not implemented". The tests then check the effect on
 * Robolectric's shadowed vibrator, tone generator, Wi-Fi and connectivity services. Two tests
 * lower Build.VERSION.SDK_INT to P to exercise the legacy WifiConfiguration path.
 */
package barcode.channel

import android.content.Context
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.VibratorManager
import android.provider.Settings
import com.iqshift.qrstage.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import wifi.WifiNetworkCallback

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * JUnit makes a new test-class instance per test, so each test gets a freshly set-up activity
     * and its own services.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val wifiManager = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Arguments go in as a map of name to value, and the reply is compared by its string form.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        activity.flutterEngine.invokeMethod(MainActivity.CHANNEL, method, mapOf(*arguments)).toString()

    /**
     * Reads the duration of the last vibration from the shadow of the default vibrator.
     */
    private fun vibratedFor(): Long =
        shadowOf((activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator).milliseconds

    @Test
    fun vibrateLastsTheGivenDurationOr120Milliseconds() {
        // An explicit duration of 200 is used as given; with no duration the call falls back to
        // 120 ms.
        assertEquals("success: true", call("vibrate", "duration" to 200))
        assertEquals(200L, vibratedFor())
        assertEquals("success: true", call("vibrate"))
        assertEquals(120L, vibratedFor())
    }

    @Test
    fun playBeepPlaysABeep() {
        assertEquals("success: true", call("playBeep"))
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().single().type())
    }

    @Test
    fun connectToWifiFilesARequestAndASuggestionThenBindsToTheNetwork() {
        assertEquals("success: true", call("connectToWifi", "ssid" to "Lab", "password" to "secret12", "security" to "WPA"))
        val callback = shadowOf(connectivityManager).networkCallbacks.single()
        assertTrue(callback is WifiNetworkCallback && activity.networkCallback === callback)
        // WifiConfiguration SSIDs carry literal quotes, so "Lab" is stored as "\"Lab\"".
        assertEquals("\"Lab\"", wifiManager.networkSuggestions.single().wifiConfiguration.SSID)
        val network = ShadowNetwork.newInstance(7)
        callback.onAvailable(network)
        assertEquals(network, connectivityManager.boundNetworkForProcess)
        callback.onLost(network)
        assertEquals(null, connectivityManager.boundNetworkForProcess)
    }

    @Test
    fun connectToWifiWithoutSsidFails() {
        // Without an ssid the reply is the WIFI_FAILED error, and no network request is
        // registered.
        assertEquals("error WIFI_FAILED: Failed to connect to Wi-Fi", call("connectToWifi", "password" to "secret12"))
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
    }

    @Test
    fun belowAndroidQTheLegacyConfigurationConnectsWepAndOpenNetworks() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        // Wi-Fi starts off, so the assertion below shows that the legacy path enables it.
        wifiManager.isWifiEnabled = false
        assertEquals("success: true", call("connectToWifi", "ssid" to "Old", "password" to "abcde", "security" to "WEP"))
        assertTrue(wifiManager.isWifiEnabled)
        val wep = shadowOf(wifiManager).getWifiConfiguration(shadowOf(wifiManager).lastEnabledNetwork.first)
        // The WEP password is stored quoted in the first WEP key slot.
        assertEquals("\"abcde\"", wep.wepKeys[0])
        assertEquals("success: true", call("connectToWifi", "ssid" to "Cafe"))
        val open = shadowOf(wifiManager).getWifiConfiguration(shadowOf(wifiManager).lastEnabledNetwork.first)
        assertEquals("\"Cafe\"", open.SSID)
        // With no password the network is open: key management NONE and no pre-shared key. The
        // legacy path never registers a network callback.
        assertTrue(open.allowedKeyManagement[WifiConfiguration.KeyMgmt.NONE] && open.preSharedKey == null)
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
    }

    @Test
    fun whenNoPathConnectsTheWifiSettingsOpen() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        // When adding the network fails, the reply is still success, but the system Wi-Fi settings
        // screen is started instead.
        shadowOf(wifiManager).setAddNetworkFailure()
        assertEquals("success: true", call("connectToWifi", "ssid" to "Old", "password" to "secret12"))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun openWifiSettingsStartsTheSettingsScreen() {
        assertEquals("success: true", call("openWifiSettings"))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        // "scan" is not one of the channel's methods.
        assertEquals("not implemented", call("scan"))
    }
}
