/*
 * Wraps Facebook Audience Network interstitials behind the shared WMSuperAd interface, keeping one
 * InterstitialAd per WMAdsLocation. startFullScreenNetwork creates the single instance with a
 * location-to-placement-id dictionary. loadFullScreenAds builds and caches an ad with its own
 * listener, and showFullScreenAdsWithDelegate shows a loaded ad and keeps the caller's delegate.
 * The listener then reports display, dismissal and errors to that delegate, drops the cached ad
 * and asks the base class for the next load. Two dictionaries move together:
 * _interstitialsForLocations holds the ad and _didShowAdList holds whether it was shown or failed,
 * so a location with a cached ad always has a flag.
 */
package com.synotor.wmads.networks

import android.app.Activity
import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.utils.WMDictionary

class WMFacebookAds private constructor() : WMSuperAd() {

    /**
     * Maps each location to a placement id; load and show return false while it is null.
     */
    private var _interstitialKeys: WMDictionary? = null

    private val   _didShowAdList:WMDictionary = WMDictionary()
    private val   _interstitialsForLocations : WMDictionary = WMDictionary()
    /**
     * One delegate serves all locations: it is set when an ad is shown and cleared on dismissal,
     * so a second show before the first closes replaces it.
     */
    private  var _hideDelegate: IWMFullScreenAdDelegate? = null

    private var _needConsent:Boolean = false
    private var _userGaveConsent:Boolean = true


    /**
     * Inner so the callbacks can update the outer caches and delegate; one listener is created per
     * load and bound to that load's location.
     */
    private inner class FacebookAdListener : InterstitialAdListener {

        var location: WMAdsLocation? = null

        override fun onInterstitialDisplayed(ad: Ad) {
            if (_hideDelegate != null) {
                _hideDelegate!!.adDidShow()
            }
        }

        /**
         * Clears the cached ad and marks the location shown, so the next loadFullScreenAds builds
         * a fresh InterstitialAd; the delegate is notified once and nulled before another load is
         * requested.
         */
        override fun onInterstitialDismissed(ad: Ad) {

            _interstitialsForLocations.removeKey(location)
            _didShowAdList.addObjectForKey(true, location)

            if (_hideDelegate != null) {
                _hideDelegate!!.adDidHide()
                _hideDelegate = null
            }
            // location is assigned before loadAd is called, so it is non-null here.
            shouldLoadAnother(location!!, true)
        }

        /**
         * A failed load is handled like a finished ad: the cache is cleared and the flag set, so a
         * later load starts over.
         */
        override fun onError(ad: Ad, adError: AdError?) {
            _interstitialsForLocations.removeKey(location)
            _didShowAdList.addObjectForKey(true, location)

            var errorMsg = "Something happened internally; for instance, an invalid response was received from the ad server"
            // The SDK message is used when present, otherwise the generic text above.
            if (adError != null && adError.errorMessage != null){
                errorMsg = adError.errorMessage
            }

            sendEvent(WMAdsAnalyticsNotifications.Error, errorMsg, false)
            loadAnotherAd(location!!)

        }

        override fun onAdLoaded(ad: Ad) {

        }

        override fun onAdClicked(ad: Ad) {
            sendEvent(WMAdsAnalyticsNotifications.Click, null, false)
        }

        override fun onLoggingImpression(ad: Ad) {

        }
    }
    override fun isLoaded(location: WMAdsLocation):Boolean {
        val tempAd = _interstitialsForLocations.getObjectforKey(location) as InterstitialAd?
        if (tempAd != null){
            return  tempAd.isAdLoaded
        }
        return false
    }



    override fun loadFullScreenAds(context: Context, location: WMAdsLocation):Boolean {
        if (_interstitialKeys == null){
            return false
        }

        val tempAd = _interstitialsForLocations.getObjectforKey(location) as InterstitialAd?

        // An ad that is cached and not yet shown is reused instead of loading a new one
        if (tempAd != null){
            // The flag is written before the ad is cached, so this cast finds a value. Example:
            // loaded but not yet shown gives false and returns true with no new request; after a
            // show or error it is true and a new ad replaces the old one.
            val adDisplayed:Boolean = _didShowAdList.getObjectforKey(location) as Boolean
            if (!adDisplayed){
                return true
            }
        }


        // A new ad overwrites any earlier entry for this location in both maps.
        val interstitialAd =  InterstitialAd(context, getIdForLocation(location))
        _didShowAdList.addObjectForKey(false, location)
        val listener: FacebookAdListener = FacebookAdListener()
        listener.location = location
        _interstitialsForLocations.addObjectForKey(interstitialAd, location)
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(listener).build())
        sendEvent(WMAdsAnalyticsNotifications.Load, null, false)
        return true
    }

    override fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMAdsLocation):Boolean {
        if (_interstitialKeys == null || _interstitialsForLocations.getObjectforKey(location) == null){
            return false
        }
        val interstitialAd = _interstitialsForLocations.getObjectforKey(location) as InterstitialAd
        if (interstitialAd.isAdLoaded){
            try {
                // Marked shown before show() so a later load replaces this ad even if no dismissal
                // callback arrives.
                _didShowAdList.addObjectForKey(true, location)
                _hideDelegate = delegate
                interstitialAd.show()
                sendEvent(WMAdsAnalyticsNotifications.Show, null, false)
                return true
            }
            catch (e: Exception){
                e.printStackTrace()
                sendEvent(WMAdsAnalyticsNotifications.Error, null, false)
                try {
                    // If show() throws, the ad is dropped and flagged so the next load builds a
                    // new one, and the method returns false.
                    _interstitialsForLocations.removeKey(location)
                    _didShowAdList.addObjectForKey(true, location)
                }catch (e2: Exception){
                    e2.printStackTrace()
                }
            }
        }
        return false
    }

     // Falls back to the default full-screen id when the location has no own id
     private fun getIdForLocation(location: WMAdsLocation):String {
        // Throws when the keys map is null or the default id is also missing; hasLocation turns
        // that into false.
        var temp = _interstitialKeys!!.getObjectforKey(location) as String?
        if (temp == null){
            temp =  _interstitialKeys!!.getObjectforKey(WMAdsLocation.FullScreenDefault) as String
        }
        return temp
    }

     override  fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMAdsLocation):Boolean {
        return true
    }

     override  fun checkRewardVideo(location: WMAdsLocation):Boolean {
         return false
    }

     override  fun cacheRewardVideo(location: WMAdsLocation, reload: Boolean){

    }
     override  fun hasLocation(location: WMAdsLocation):Boolean {
         try {
             // Any exception from the lookup means this network cannot serve the location.
             return getIdForLocation(location) != ""

         }
        catch (ex: Exception){
            return false
        }
    }


     override fun onCreate(activity: Activity){

    }
     override fun onResume(activity: Activity){

    }
     override fun onPause(activity: Activity){

    }
     override fun onStart(activity: Activity){

    }
     override fun onStop(activity: Activity){

    }
     override fun onDestroy(activity: Activity){

    }
     override fun onBackPressed():Boolean {
         return false
    }

     override fun updateUserConsent(needConsent: Boolean, userGaveConsent: Boolean){
        _needConsent = needConsent
        _userGaveConsent = userGaveConsent
    }

    companion object {
        private var _instance: WMFacebookAds? = null
        /**
         * Only the first call creates the instance and stores its arguments; later calls return
         * that instance and ignore theirs.
         */
        fun startFullScreenNetwork(locationsAndKeys: WMDictionary, needConsent: Boolean = false, userGaveConsent:Boolean = true):WMFacebookAds {
            if (_instance == null) {
                _instance = WMFacebookAds()
                _instance!!._interstitialKeys = locationsAndKeys
                _instance!!._needConsent = needConsent
                _instance!!._userGaveConsent = userGaveConsent
            }
            return _instance!!
        }
    }

}
