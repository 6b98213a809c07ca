// Stand-in for the Google Mobile Ads SDK (not served by any reachable registry): see README.
package com.google.android.gms.ads

import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * What an ad load asks of the ad server: the test devices, and the extras for each adapter.
 */
class AdRequest private constructor(val testDevices: List<String>, val networkExtras: Map<Class<*>, Bundle>) {

    class Builder {
        private val _testDevices = ArrayList<String>()
        private val _networkExtras = HashMap<Class<*>, Bundle>()

        fun addTestDevice(deviceId: String): Builder = apply { _testDevices.add(deviceId) }
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder =
                apply { _networkExtras[adapterClass] = networkExtras }
        fun build() = AdRequest(_testDevices.toList(), _networkExtras.toMap())
    }

    companion object {
        const val ERROR_CODE_INTERNAL_ERROR = 0
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_NETWORK_ERROR = 2
        const val ERROR_CODE_NO_FILL = 3

        /**
         * The round trip to the ad server: a well-formed ad unit id fills, any other fails.
         */
        internal fun answer(adUnitId: String?, fill: () -> Unit, fail: (Int) -> Unit) {
            // Fills by the shape of the ad unit id after 200 ms, or fails with INVALID_REQUEST,
            // where the SDK asks Google's servers.
            val filled = adUnitId != null && Regex("ca-app-pub-\\d+/\\d+").matches(adUnitId)
            Handler(Looper.getMainLooper()).postDelayed({ if (filled) fill() else fail(ERROR_CODE_INVALID_REQUEST) }, 200)
        }
    }
}
