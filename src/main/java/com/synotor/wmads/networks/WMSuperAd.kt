/*
 * Defines what every ad network must do for WMAdManager and the app, and the helpers a network
 * calls to report back. WMAdManager asks hasLocation before any load, show or video call. A
 * network that fails to fill calls loadAnotherAd, so the networks after it get the location.
 * Events reach the app through sendEvent.
 */
package com.synotor.wmads.networks

import android.app.Activity
import android.content.Context
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate

/**
 * Base of every ad network: the calls that WMAdManager and the app make on a network, and the
 * helpers through which a network reports back to WMAdManager.
 */
abstract class WMSuperAd {

    /**
     * Lets showFullScreenAdsWithDelegate skip this network when it has nothing ready.
     */
    abstract fun isLoaded(location: WMAdsLocation): Boolean
    abstract fun loadFullScreenAds(context: Context, location: WMAdsLocation): Boolean
    abstract fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMAdsLocation): Boolean
    abstract fun hasLocation(location: WMAdsLocation): Boolean

    abstract fun cacheRewardVideo(location: WMAdsLocation, reload: Boolean)
    /**
     * Asked both by checkRewardVideoForZone and again before each show.
     */
    abstract fun checkRewardVideo(location: WMAdsLocation): Boolean
    abstract fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMAdsLocation): Boolean

    abstract fun onCreate(activity: Activity)
    abstract fun onResume(activity: Activity)
    abstract fun onPause(activity: Activity)
    abstract fun onStart(activity: Activity)
    abstract fun onStop(activity: Activity)
    abstract fun onDestroy(activity: Activity)
    abstract fun onBackPressed(): Boolean

    abstract fun updateUserConsent(needConsent: Boolean, userGaveConsent: Boolean)

    /*
    ***************************************************************************************************
                                    Helpers
    ***************************************************************************************************
    */
    protected fun sendEvent(event: WMAdsAnalyticsNotifications, message: String?, isVideo: Boolean) {
        // Sends nothing while no delegate is set.
        WMAdManager.analyticsDelegate?.adEvent(this, event, message, isVideo)
    }
    /**
     * This network could not fill the location: the next network that has it loads it.
     */
    protected fun loadAnotherAd(location: WMAdsLocation) {
        // Passing this network makes WMAdManager try only the ones ranked after it; when the last
        // network fails, nothing more loads.
        WMAdManager.loadAnotherAd(this, location)
    }
    /**
     * Called after a dismissal: when loadAnother is true, a new ad is loaded for the location.
     */
    protected fun shouldLoadAnother(location: WMAdsLocation, loadAnother: Boolean) {
        if (loadAnother) {
            // Goes through WMAdManager, so the reload may land on a network ranked above this one.
            WMAdManager.loadFullScreenAds(location)
        }
    }
    /**
     * The video never opened: the delegate gets no reward and the video counts as hidden.
     */
    protected fun onVideoError(location: WMAdsLocation, delegate: IWMRewardVideoDelegate) {
        sendEvent(WMAdsAnalyticsNotifications.Error, "Video did not open", true)
        // The reward comes before the hide, in the same order the app sees after a played video.
        delegate.rewardVideoGiveReward(false)
        delegate.videoDidHide()
    }
}
