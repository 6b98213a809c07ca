/*
 * Wraps Google Mobile Ads interstitials and one rewarded video behind the WMSuperAd interface,
 * with one shared instance made by startFullScreenNetwork from a map of location to ad unit id.
 * Interstitials flow from loadFullScreenAds into _interstitialsForLocations, are shown by
 * showFullScreenAdsWithDelegate, and are removed and marked shown by their AdMobAdListener on
 * close or failed load. The rewarded video lives in the same map under VideoDefault; it is created
 * in onResume or onPause, loaded by cacheRewardVideo and shown with a five-second timeout.
 * _isLoading, keyed by ad unit id, stops duplicate video loads. startFullScreenNetwork must run
 * first, since many methods dereference the keys map with !!.
 */
package com.synotor.wmads.networks

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.utils.WMDictionary
import java.util.HashMap

/**
 * Implements the rewarded video listener itself, so the shared video reports straight to this
 * object; some of those callbacks reach state through the companion's _instance instead of this.
 */
class WMAdMob : WMSuperAd(), RewardedVideoAdListener {

    /**
     * Delegate of the interstitial being shown; set just before show and cleared when that ad
     * closes.
     */
    private var _hideDelegate : IWMFullScreenAdDelegate? = null
    private var _videoDelegate : IWMRewardVideoDelegate? = null

    /**
     * Location to ad unit id map given at start; while it is null the full-screen load and show
     * methods return false.
     */
    private var _interstitialKeys : WMDictionary? = null
    /**
     * Per location, true once the stored interstitial was shown or failed, which makes the next
     * load build a new one.
     */
    private val _didShowAdList = WMDictionary()
    /**
     * Holds an InterstitialAd per full-screen location and the RewardedVideoAd under VideoDefault,
     * so each reader casts by location.
     */
    private val _interstitialsForLocations = WMDictionary()
    /**
     * Keyed by the ad unit id string, not the location, so locations sharing one id also share
     * this flag.
     */
    private val _isLoading = HashMap<String, Boolean>()
    /**
     * Set when a video is shown and cleared by the open, start and close callbacks; the show
     * timeout checks it.
     */
    private var _isWaitingForVideo = false
    private var _needConsent = false
    /**
     * Starts as true, and updateUserConsent keeps it true whenever consent is not needed.
     */
    private var _userGaveConsent = true

    /**
     * A missing entry gives false; a stored entry is assumed to be an InterstitialAd.
     */
    override fun isLoaded(location: WMAdsLocation): Boolean {
        return _interstitialsForLocations.getObjectforKey(location)?.run {
            this as InterstitialAd
            this.isLoaded
        } ?: false
    }
    @SuppressLint("MissingPermission")
    override fun loadFullScreenAds(context: Context, location: WMAdsLocation): Boolean {


        _interstitialKeys?.run {

            val tempAd = _interstitialsForLocations.getObjectforKey(location) as InterstitialAd?
            if (tempAd != null) {
                // A stored ad that was not yet shown is reused, so repeated calls for one location
                // don't stack requests; the flag read here is always stored together with the ad.
                if (!(_didShowAdList.getObjectforKey(location) as Boolean)) {
                    return true
                }
            }

            // Otherwise a new interstitial replaces the shown or failed one, and its flag is reset
            // to false.
            val interstitial = InterstitialAd(context)
            interstitial.adUnitId = getIdForLocation(location)
            _didShowAdList.addObjectForKey(false, location)

            // Each interstitial gets its own listener holding its location, so its callbacks clear
            // the right entries.
            val listener = AdMobAdListener()
            listener.location = location
            interstitial.adListener = listener
            _interstitialsForLocations.addObjectForKey(interstitial, location)

            val adRequest = AdRequest.Builder()

            if (WMAdManager.isDebug) {
                for (device in WMAdManager.debugDevices) {
                    adRequest.addTestDevice(device)
                }
            }

            // With consent required, a user who gave consent gets npa "0" and one who refused gets
            // "1"; without the requirement no extra is sent.
            if (_needConsent) {
                val extras = Bundle()
                // "npa" = "1" requests non-personalized ads
                extras.putString("npa", if (_userGaveConsent) "0" else "1")
                adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }

            interstitial.loadAd(adRequest.build())
            // The Load event and the true result come as soon as the request is sent; a failed
            // load is reported later by the listener.
            sendEvent(WMAdsAnalyticsNotifications.Load, null, false)
            return true
        }
        return false
    }
    override fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMAdsLocation): Boolean {

        // Only a loaded interstitial is shown; the delegate is stored before show so onAdOpened
        // and onAdClosed can reach it.
        _interstitialKeys?.run {
            val ad = _interstitialsForLocations.getObjectforKey(location) as InterstitialAd?
            if (ad != null) {
                if (ad.isLoaded) {

                    try {
                        _hideDelegate = delegate
                        ad.show()
                        sendEvent(WMAdsAnalyticsNotifications.Show, null, false)
                        // Marking it shown makes the next loadFullScreenAds build a fresh ad
                        // instead of returning early.
                        _didShowAdList.addObjectForKey(true, location)
                        return true
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        sendEvent(WMAdsAnalyticsNotifications.Error, null, false)
                    }

                }
            }
        }
        return false
    }
    /*
    ***************************************************************************************************
                                    Utils
    ***************************************************************************************************
    */
    private fun getIdForLocation(location: WMAdsLocation): String {
        // A location without its own key falls back to the FullScreenDefault id; the cast throws
        // when neither key is present.
        return (_interstitialKeys?.getObjectforKey(location) as String?)
                ?: _interstitialKeys!!.getObjectforKey(WMAdsLocation.FullScreenDefault) as String
    }
    private fun initRewardVideo(activity: Activity) {
        // The rewarded video is created at most once until onDestroy drops it, and only when a
        // VideoDefault key is configured.
        if (_interstitialKeys!!.getObjectforKey(WMAdsLocation.VideoDefault) != null &&
                _interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) == null) {
            // The listener is this object, since the class implements the rewarded video listener.
            val videoAd = MobileAds.getRewardedVideoAdInstance(activity)
            videoAd.rewardedVideoAdListener = this
            _interstitialsForLocations.addObjectForKey(videoAd, WMAdsLocation.VideoDefault)
        }
    }
    override fun hasLocation(location: WMAdsLocation): Boolean {
        return try {
            // A missing key or an unset keys map throws inside getZoneIdForLocation and is turned
            // into false here.
            getZoneIdForLocation(location) != ""
        } catch (e: Exception) {
            false
        }
    }
    private fun getZoneIdForLocation(location: WMAdsLocation): String {
        // Concatenating with "" turns any stored key into a String; the !! throws when the
        // location has no key.
        return "" + _interstitialKeys!!.getObjectforKey(location)!!
    }

    override fun onCreate(activity: Activity) {

    }
    /**
     * With a VideoDefault key, recreates the video if onDestroy dropped it, then forwards resume;
     * without the key it returns at once.
     */
    override fun onResume(activity: Activity) {
        _interstitialKeys!!.getObjectforKey(WMAdsLocation.VideoDefault) ?: return
        if (_interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) == null) {
            initRewardVideo(activity)
        }
        (_interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) as RewardedVideoAd).resume(activity)
    }
    /**
     * Same path as onResume, forwarding pause instead.
     */
    override fun onPause(activity: Activity) {
        _interstitialKeys!!.getObjectforKey(WMAdsLocation.VideoDefault) ?: return
        if (_interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) == null) {
            initRewardVideo(activity)
        }
        (_interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) as RewardedVideoAd).pause(activity)
    }
    override fun onStart(activity: Activity) {

    }
    override fun onStop(activity: Activity) {

    }
    override fun onDestroy(activity: Activity) {
        _interstitialKeys!!.getObjectforKey(WMAdsLocation.VideoDefault) ?: return
        // Destroys only an existing video and never creates one. It is dropped with its load, so
        // that onResume creates a new one for the next activity.
        if (_interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) != null) {
            (_interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) as RewardedVideoAd)
                    .destroy(activity)
            _interstitialsForLocations.removeKey(WMAdsLocation.VideoDefault)
            // Clears the loading flag so a destroyed load does not block cacheRewardVideo on the
            // video that onResume creates next.
            _isLoading[getZoneIdForLocation(WMAdsLocation.VideoDefault)] = false
        }
    }
    override fun onBackPressed(): Boolean {
        // Back presses are never consumed by this network.
        return false
    }


   /*
   ***************************************************************************************************
                                User Consent
   ***************************************************************************************************
   */
    override fun updateUserConsent(needConsent: Boolean, userGaveConsent: Boolean) {

        _needConsent = needConsent
        // When consent is not needed the stored answer is forced to true, whatever was passed.
        _userGaveConsent = if (needConsent) userGaveConsent else true
    }


    /*
    ***************************************************************************************************
                        Video Ads
    ***************************************************************************************************
    */
    override fun cacheRewardVideo(location: WMAdsLocation, reload: Boolean) {

        // Without reload the call stops when the video is loaded, no video object exists for the
        // location, or a load for its ad unit id is running. Example: reload false, video present
        // but not loaded, flag false: the load goes ahead, and checkRewardVideo has already sent a
        // "No Ads" Error event.
        val isLoading = _isLoading[getZoneIdForLocation(location)]
        if (!reload && (checkRewardVideo(location) || _interstitialsForLocations.getObjectforKey(location) == null || (isLoading != null && isLoading))) return
        try {
            // Cleared by onRewardedVideoAdLoaded, onRewardedVideoAdFailedToLoad, the show timeout
            // or onDestroy.
            _isLoading[getZoneIdForLocation(location)] = true
            val videoAd = _interstitialsForLocations.getObjectforKey(location) as RewardedVideoAd
            // Reattached on each load, so callbacks keep coming to this object.
            videoAd.rewardedVideoAdListener = this

            val adRequest = AdRequest.Builder()
            if (WMAdManager.isDebug) {
                for (device in WMAdManager.debugDevices) {
                    adRequest.addTestDevice(device)
                }
            }
            if (_needConsent) {
                val extras = Bundle()
                // "npa" = "1" requests non-personalized ads
                extras.putString("npa", if (_userGaveConsent) "0" else "1")
                adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            videoAd.loadAd(getIdForLocation(location), adRequest.build())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * Returns true only for a loaded video; an existing but unloaded one also sends an Error
     * event, so this check has a side effect.
     */
    override fun checkRewardVideo(location: WMAdsLocation): Boolean {

        if (_interstitialsForLocations.getObjectforKey(location) != null) {
            try {
                val videoAd = _interstitialsForLocations.getObjectforKey(location) as RewardedVideoAd
                if (videoAd.isLoaded) {
                    return true
                } else {
                    sendEvent(WMAdsAnalyticsNotifications.Error, "No Ads", true)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
        return false
    }
    override fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMAdsLocation): Boolean {

        if (_interstitialsForLocations.getObjectforKey(location) != null) {
            try {
                val videoAd = _interstitialsForLocations.getObjectforKey(location) as RewardedVideoAd

                // Nothing happens for an unloaded video, and false is returned.
                if (videoAd.isLoaded) {
                    sendEvent(WMAdsAnalyticsNotifications.Show, null, true)
                    _videoDelegate = delegate
                    // Set before show so the timeout below can tell whether any callback came.
                    _isWaitingForVideo = true

                    videoAd.rewardedVideoAdListener = this
                    videoAd.show()

                    // Report an error if the video has not opened within 5 seconds
                    val handler = Handler()
                    handler.postDelayed({
                                        try {
                                            // If no open, start or close callback cleared the flag
                                            // within 5000 ms, the load flag is reset and
                                            // onVideoError reports the failure with the stored
                                            // delegate.
                                            if (_isWaitingForVideo) {
                                                _isWaitingForVideo = false
                                                _isLoading[getZoneIdForLocation(location)] = false
                                                this@WMAdMob.onVideoError(location, delegate)
                                            }
                                        } catch (exw: Exception) {
                                            exw.printStackTrace()
                                        }
                                    },
                            5000)
                    return true
                }


            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return false
    }
    /*
    ***************************************************************************************************
                                        Video Ad Listener
    ***************************************************************************************************
    */
    override fun onRewardedVideoAdLoaded() {
        // The callback does not name a location, so it clears the VideoDefault id's flag through
        // the companion instance, which must already be started.
        _instance!!._isLoading.put(_instance!!.getZoneIdForLocation(WMAdsLocation.VideoDefault), false)
    }
    override fun onRewardedVideoAdOpened() {
        _isWaitingForVideo = false
        // Any of the open, start or close callbacks cancels the pending timeout error.
        _videoDelegate?.onWillDisplayRewardVideo()
    }
    override fun onRewardedVideoStarted() {
        _isWaitingForVideo = false
        _videoDelegate?.onWillStartRewardVideo()
    }
    override fun onRewardedVideoAdClosed() {
        _isWaitingForVideo = false
        _videoDelegate?.videoDidHide()
        _videoDelegate = null
        // After the video closes, the delegate is dropped and WMAdManager is asked to check the
        // VideoDefault zone again.
        WMAdManager.checkRewardVideoForZone(WMAdsLocation.VideoDefault)
    }
    override fun onRewardedVideoCompleted() {

    }
    override fun onRewarded(rewardItem: RewardItem) {
        // The reward is reported as granted without reading the item's type or amount.
        _videoDelegate?.rewardVideoGiveReward(true)
    }
    override fun onRewardedVideoAdLeftApplication() {

    }
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        // The last argument is true only when no video is being shown to a delegate.
        sendEvent(WMAdsAnalyticsNotifications.Error, "Fail", _videoDelegate == null)
        // Clears the loading flag and drops the delegate, then asks WMAdManager to check the
        // VideoDefault zone again.
        _instance?.let { _isLoading.put(it.getZoneIdForLocation(WMAdsLocation.VideoDefault), false) }
        if (_videoDelegate != null) {
            _videoDelegate = null
        }
        WMAdManager.checkRewardVideoForZone(WMAdsLocation.VideoDefault)
    }

    /**
     * Inner so it can reach the outer maps and the delegate; location must be set before the ad
     * loads, as the callbacks use it with !!.
     */
    private inner class AdMobAdListener() : AdListener() {

        var location: WMAdsLocation? = null

        /**
         * Removing the ad and marking it shown makes the next load start fresh; the delegate is
         * told once and cleared before shouldLoadAnother is called.
         */
        override fun onAdClosed() {
            _interstitialsForLocations.removeKey(location)
            _didShowAdList.addObjectForKey(true, location)
            if (_hideDelegate != null) {
                _hideDelegate!!.adDidHide()
                _hideDelegate = null
            }
            shouldLoadAnother(location!!, true)
        }
        /**
         * A failed ad is dropped and marked shown like a closed one, then its error code becomes a
         * readable message for the Error event; unknown codes reuse the internal error text.
         */
        override fun onAdFailedToLoad(errorCode: Int) {
            _interstitialsForLocations.removeKey(location)
            _didShowAdList.addObjectForKey(true, location)
            val errorMessage: String = when (errorCode) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Something happened internally; for instance, an invalid response was received from the ad server"
                AdRequest.ERROR_CODE_INVALID_REQUEST -> "The ad request was invalid; for instance, the ad unit ID was incorrect"
                AdRequest.ERROR_CODE_NETWORK_ERROR -> "The ad request was unsuccessful due to network connectivity"
                AdRequest.ERROR_CODE_NO_FILL -> "The ad request was successful, but no ad was returned due to lack of ad inventory"
                else -> "Something happened internally; for instance, an invalid response was received from the ad server"
            }
            sendEvent(WMAdsAnalyticsNotifications.Error, errorMessage, false)
            // Asks for a replacement at the same location.
            loadAnotherAd(location!!)
        }
        override fun onAdLeftApplication() {

            // Leaving the app through the ad is counted as a click.
            sendEvent(WMAdsAnalyticsNotifications.Click, null, false)

        }
        override fun onAdOpened() {
            if (_hideDelegate != null){
                // The delegate is kept here so onAdClosed can still reach it.
                _hideDelegate!!.adDidShow()
            }

        }

        override fun onAdLoaded() {

        }
    }

    companion object {
        /**
         * The one shared instance, also used by the rewarded video callbacks to find their state.
         */
        private var _instance: WMAdMob? = null

        /*
        ***************************************************************************************************
                                    Start Network
        ***************************************************************************************************
        */
        @SuppressLint("MissingPermission")
        fun startFullScreenNetwork(app: Application,
                                   locationsAndKeys: WMDictionary,
                                   needsConsent: Boolean = false,
                                   userGaveConsent: Boolean = true) : WMAdMob {

            // Only the first call stores keys and consent; later calls return the existing
            // instance and ignore their arguments, so consent changes go through
            // updateUserConsent.
            if (_instance == null) {
                _instance = WMAdMob()
                _instance!!._interstitialKeys = locationsAndKeys
                _instance!!._needConsent = needsConsent
                _instance!!._userGaveConsent = userGaveConsent
            }
            return _instance!!
        }
    }
}
