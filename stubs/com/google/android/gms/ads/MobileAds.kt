// Stand-in for the Google Mobile Ads SDK (not served by any reachable registry): see README.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd {
        // Returns a new instance on every call, while the SDK returns one shared instance.
        return RewardedVideoAd()
    }
}
