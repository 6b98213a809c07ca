// Stand-in for Facebook's Audience Network SDK, whose ad servers can't be reached here: see README.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * A full-screen ad for one placement: loaded once, shown once. A well-formed placement id
 * (digits_digits) fills; any other fails with NO_FILL.
 */
class InterstitialAd(context: Context, private val placementId: String) : Ad {

    var isAdLoaded = false
        private set
    private var _listener: InterstitialAdListener? = null

    class InterstitialLoadAdConfig(val listener: InterstitialAdListener?)

    class InterstitialAdLoadConfigBuilder {
        private var _listener: InterstitialAdListener? = null

        fun withAdListener(listener: InterstitialAdListener) = apply { _listener = listener }
        fun build() = InterstitialLoadAdConfig(_listener)
    }

    fun buildLoadAdConfig() = InterstitialAdLoadConfigBuilder()

    fun loadAd(config: InterstitialLoadAdConfig) {
        _listener = config.listener
        // Fills by the shape of the placement id after 200 ms, instead of asking Facebook's
        // servers.
        Handler(Looper.getMainLooper()).postDelayed({
            if (Regex("\\d+_\\d+").matches(placementId)) {
                isAdLoaded = true
                _listener?.onAdLoaded(this)
            } else {
                _listener?.onError(this, AdError.NO_FILL)
            }
        }, 200)
    }

    /**
     * Opens a loaded ad, which the user closes at once; false when none is loaded.
     */
    fun show(): Boolean {
        if (!isAdLoaded) return false
        isAdLoaded = false
        // Dismisses at once and is never clicked; a real ad waits for the user.
        Handler(Looper.getMainLooper()).post {
            _listener?.onInterstitialDisplayed(this)
            _listener?.onLoggingImpression(this)
            _listener?.onInterstitialDismissed(this)
        }
        return true
    }
}
