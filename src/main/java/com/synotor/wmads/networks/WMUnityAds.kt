/*
 * Adapts the Unity Ads SDK to the WMSuperAd interface, mapping each WMAdsLocation to a Unity
 * placement id through _zoneKeys. The SDK does its own caching, so loading only checks readiness,
 * and both full-screen ads and reward videos are shown with UnityAds.show on the delegate's
 * activity. The instance is registered as the SDK listener at initialization, and its start,
 * finish and error callbacks route to whichever of the two stored delegates is set, then clear it
 * and reload _lastLocation. A show method must therefore store its delegate and location before
 * calling UnityAds.show.
 */
package com.synotor.wmads.networks

import android.app.Activity
import android.content.Context
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.utils.WMDictionary

class WMUnityAds private constructor() : WMSuperAd(),  IUnityAdsListener {

   internal lateinit var _zoneKeys: WMDictionary
   /**
    * Location of the most recent show; the callbacks receive only a placement id, so they use this
    * to pick what to reload.
    */
   internal var _lastLocation = WMAdsLocation.FullScreenDefault

    /**
     * Reward delegate, set by showRewardVideoWithDelegate and cleared on finish or error.
     */
    internal var _delegate: IWMRewardVideoDelegate? = null
    /**
     * Full-screen delegate, set by showFullScreenAdsWithDelegate and cleared on finish or error.
     */
    internal  var _hideDelegate: IWMFullScreenAdDelegate? = null


     /**
      * A location without a zone key makes the lookup throw, which yields false.
      */
     override fun isLoaded(location: WMAdsLocation):Boolean {
         return try {
             UnityAds.isReady(getZoneIdForLocation(location))
         } catch (e: Exception) {
             e.printStackTrace()
             false
         }

    }

     override fun loadFullScreenAds(context: Context, location: WMAdsLocation):Boolean {
        try {
            // No fetch is issued here: a placement that is not ready reports an error and falls
            // back through loadAnotherAd, and a missing zone key also falls back, without an
            // event.
            val video = UnityAds.isReady(getZoneIdForLocation(location))

            if (!video){
                sendEvent(WMAdsAnalyticsNotifications.Error, "No Ads", false)
                loadAnotherAd(location)
            }

            return video
        }
        catch (e: Exception){
            e.printStackTrace()
            loadAnotherAd(location)
            return false
        }
    }

     override fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMAdsLocation):Boolean {
        try {
            if (UnityAds.isReady(getZoneIdForLocation(location))){
                // Delegate and location are stored before show because the SDK callbacks read
                // them.
                _hideDelegate = delegate
                _lastLocation = location
                UnityAds.show(_hideDelegate!!.activityContext, getZoneIdForLocation(location))
                sendEvent(WMAdsAnalyticsNotifications.Show, null, false)
                return true
            }
        }
        catch (e: Exception){
            e.printStackTrace()

        }
        return false

    }

     override fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMAdsLocation):Boolean {
        try {
            if (UnityAds.isReady(getZoneIdForLocation(location))){
                _delegate = delegate
                _lastLocation = location
                // Unlike the full-screen path, the Show event is sent before UnityAds.show and
                // with true as its last argument.
                sendEvent(WMAdsAnalyticsNotifications.Show, null, true)
                UnityAds.show(_delegate!!.activityContext, getZoneIdForLocation(location))
                return true
            }
        }
        catch (e: Exception){
            e.printStackTrace()

        }
        return false
    }

     override fun checkRewardVideo(location: WMAdsLocation): Boolean {
         try {
             // Only checks readiness; a missing zone key returns false without sending an event.
             if (!UnityAds.isReady(getZoneIdForLocation(location))) {
                 sendEvent(WMAdsAnalyticsNotifications.Error, "No Ads", true)
                 return false
             }
             return true
     } catch (e: Exception) {
             e.printStackTrace()
             return false
         }
    }

     override  fun cacheRewardVideo(location: WMAdsLocation, reload: Boolean){

    }

     override fun hasLocation(location: WMAdsLocation):Boolean {
         return try {
             getZoneIdForLocation(location) != ""

         } catch (ex: Exception) {
             false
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

    }

    private fun  getZoneIdForLocation(location: WMAdsLocation):String {
        // The template turns the stored value into text; a missing key makes !! throw
        // NullPointerException, which every caller catches.
        return "${_zoneKeys.getObjectforKey(location)!!}"
    }

    override fun onUnityAdsReady(placementId: String) {

    }

    override fun onUnityAdsStart(placementId: String) {
        // Reward videos and full-screen ads are told apart by their zone id
        val isVideo = placementId == _zoneKeys.getObjectforKey(WMAdsLocation.VideoDefault)?.toString() || placementId == _zoneKeys.getObjectforKey(WMAdsLocation.VideoHome)?.toString()
        // Example: a placement equal to the VideoHome id with both delegates set calls only
        // onWillDisplayRewardVideo, while any other placement goes to adDidShow.
        try{
            if (_delegate != null && isVideo){
                _delegate!!.onWillDisplayRewardVideo()
            }
            else if (_hideDelegate != null && !isVideo){
                _hideDelegate!!.adDidShow()
            }
        }catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    override fun onUnityAdsFinish(placementId: String, finishState: UnityAds.FinishState) {
        try {
            if (_delegate != null){
                // The reward is granted only for COMPLETED; a skipped or failed view passes false.
                _delegate!!.rewardVideoGiveReward(finishState === UnityAds.FinishState.COMPLETED)
                _delegate!!.videoDidHide()
                _delegate=null
            }
        }
        catch (exception: Exception){
            exception.printStackTrace()
        }

        // A separate try block keeps a throwing reward delegate from stopping the full-screen
        // delegate from being closed; if both are set, both are closed whichever placement
        // finished.
        try {
            if (_hideDelegate != null){
                _hideDelegate!!.adDidHide()
                shouldLoadAnother(_lastLocation, true)
                _hideDelegate=null
            }
        }
        catch (exception: Exception){
            exception.printStackTrace()
        }
    }

    override fun onUnityAdsError(unityAdsError: UnityAds.UnityAdsError, message: String) {
        // The last argument is true when no full-screen delegate is pending. Each pending delegate
        // is closed and triggers its own loadAnotherAd, so with both set the last location is
        // reloaded twice.
        sendEvent(WMAdsAnalyticsNotifications.Error, "Fail", _hideDelegate == null)

        if (_delegate != null) {
            _delegate!!.videoDidHide()
            _delegate = null
            loadAnotherAd(_lastLocation)
        }

        if (_hideDelegate != null) {
            _hideDelegate!!.adDidHide()
            _hideDelegate = null
            loadAnotherAd(_lastLocation)
        }

    }

    companion object {
        /**
         * Read only when the instance is first created, so it must be set before the first
         * startFullScreenNetwork call.
         */
        var isDebugMode = false
        private var _instance: WMUnityAds? = null
        /**
         * Only the first call creates the instance, storing the zone map before initializing the
         * SDK with this instance as listener so callbacks find _zoneKeys set; later calls ignore
         * their arguments.
         */
        fun startFullScreenNetwork(activity: Activity, key: String, zoneKeys: WMDictionary, needConsent: Boolean = false, userGaveConsent:Boolean = true):WMUnityAds {
            if (_instance == null) {
                _instance = WMUnityAds()
                _instance!!._zoneKeys = zoneKeys
                UnityAds.initialize(activity, key, _instance!!)
                UnityAds.setDebugMode(isDebugMode)
            }
            return _instance!!
        }
    }
}
