// Stand-in for the Google Mobile Ads SDK (not served by any reachable registry): see README.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * A full-screen ad: loaded once, shown once.
 */
class InterstitialAd(context: Context) {

    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    /**
     * The request of the last load.
     */
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
        AdRequest.answer(adUnitId, {
            isLoaded = true
            adListener?.onAdLoaded()
        }, { adListener?.onAdFailedToLoad(it) })
    }

    /**
     * Opens a loaded ad, which the user closes at once.
     */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        // Closes right after opening, while a real ad stays open until the user closes it.
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }
}
