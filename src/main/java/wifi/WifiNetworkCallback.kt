package wifi

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

import com.iqshift.qrstage.MainActivity

/**
 * Binds the process to the requested Wi-Fi network once it is available, so the app's traffic goes
 * over it, and unbinds when it is lost.
 */
class WifiNetworkCallback(
    private val activity: MainActivity,
    private val connectivityManager: ConnectivityManager
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // A false result means the process is not bound; it is only logged, never retried.
        val bound = connectivityManager.bindProcessToNetwork(network)
        Log.i(activity.tag, "Wi-Fi network available, bound: $bound")
    }

    override fun onLost(network: Network) {
        // Null clears the binding, so traffic returns to the default network.
        connectivityManager.bindProcessToNetwork(null)
        Log.i(activity.tag, "Wi-Fi network lost, unbound")
    }
}
