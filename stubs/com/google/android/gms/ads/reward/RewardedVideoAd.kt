// Stand-in for the Google Mobile Ads SDK (not served by any reachable registry): see README.
package com.google.android.gms.ads.reward

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

/**
 * A rewarded video: each load takes the ad unit id; between pause and resume it opens nothing,
 * and once destroyed it loads nothing.
 */
class RewardedVideoAd internal constructor() {

    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set
    private var _isPaused = false
    private var _isDestroyed = false

    fun loadAd(adUnitId: String, request: AdRequest) {
        // Fills by the shape of the ad unit id, not through Google's servers.
        AdRequest.answer(adUnitId, {
            if (!_isDestroyed) {
                isLoaded = true
                rewardedVideoAdListener?.onRewardedVideoAdLoaded()
            }
        }, { rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(it) })
    }

    /**
     * Plays a loaded video to its end, rewards it and closes it.
     */
    fun show() {
        if (!isLoaded || _isPaused) return
        isLoaded = false
        Handler(Looper.getMainLooper()).post {
            rewardedVideoAdListener?.run {
                onRewardedVideoAdOpened()
                onRewardedVideoStarted()
                onRewardedVideoCompleted()
                // Always rewards and closes at once, while a real video runs until the user
                // finishes or leaves.
                onRewarded(object : RewardItem {})
                onRewardedVideoAdClosed()
            }
        }
    }
    fun pause(context: Context) {
        _isPaused = true
    }
    fun resume(context: Context) {
        _isPaused = false
    }
    fun destroy(context: Context) {
        rewardedVideoAdListener = null
        isLoaded = false
        _isDestroyed = true
    }
}
