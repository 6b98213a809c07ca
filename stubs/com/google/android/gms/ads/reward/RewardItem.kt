// Stand-in for the Google Mobile Ads SDK (not served by any reachable registry): see README.
package com.google.android.gms.ads.reward

/**
 * What the user earned by watching a video to its end.
 */
interface RewardItem
