// Stand-in for the Google Mobile Ads SDK (not served by any reachable registry): see README.
package com.google.android.gms.ads

/**
 * Hears what happens to an InterstitialAd.
 */
abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}
