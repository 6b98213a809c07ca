// Stand-in for Facebook's Audience Network SDK, whose ad servers can't be reached here: see README.
package com.facebook.ads

interface InterstitialAdListener {
    fun onAdLoaded(ad: Ad)
    fun onError(ad: Ad, adError: AdError?)
    fun onInterstitialDisplayed(ad: Ad)
    fun onLoggingImpression(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
}
