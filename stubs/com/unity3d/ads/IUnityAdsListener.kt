// Stand-in for Unity Ads 3, whose ad servers can't be reached here: see README.
package com.unity3d.ads

interface IUnityAdsListener {
    fun onUnityAdsReady(placementId: String)
    fun onUnityAdsStart(placementId: String)
    fun onUnityAdsFinish(placementId: String, finishState: UnityAds.FinishState)
    fun onUnityAdsError(error: UnityAds.UnityAdsError, message: String)
}
