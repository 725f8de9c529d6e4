package com.iqshift.qrstage

import android.net.ConnectivityManager

import barcode.channel.MultiHandler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * Every call on CHANNEL is handled by a kind-0 MultiHandler over this activity.
 */
class MainActivity : FlutterActivity() {
    val tag = "MainActivity"

    // The callback of the last Wi-Fi network request, unregistered before the next one is filed.
    var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.setMethodCallHandler(CHANNEL, MultiHandler(0, this))
    }

    companion object {
        /**
         * The Dart side must use this same channel name; the tests invoke methods on it through
         * the engine.
         */
        const val CHANNEL = "barcode/channel"
    }
}
