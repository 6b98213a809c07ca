/*
 * Declares the one callback through which WMSuperAd.sendEvent passes each network event to the
 * app.
 */
package com.synotor.wmads.interfaces

import com.synotor.wmads.networks.WMAdsAnalyticsNotifications
import com.synotor.wmads.networks.WMSuperAd

/**
 * Told of every event that a network sends; isVideo is true for reward-video events.
 */
interface IWMAnalyticsDelegate {
    fun adEvent(network: WMSuperAd, event: WMAdsAnalyticsNotifications, message: String?, isVideo: Boolean)
}
