/*
 * Declares the callbacks that a network makes to the app during one reward video.
 */
package com.synotor.wmads.interfaces

import android.app.Activity

/**
 * Told how a reward video that it asked for goes, and whether the user earned the reward.
 */
interface IWMRewardVideoDelegate {
    /**
     * The activity that the video is shown on.
     */
    val activityContext: Activity

    fun onWillDisplayRewardVideo()
    fun onWillStartRewardVideo()
    fun videoDidHide()
    /**
     * WMSuperAd.onVideoError calls this with false, then calls videoDidHide.
     */
    fun rewardVideoGiveReward(giveReward: Boolean)
}
