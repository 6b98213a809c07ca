/*
 * Routes the app's ad calls to networks kept in order of preference. A load or show goes to the
 * first network that has a key for the location and, for a show, something ready. Networks call
 * back through loadAnotherAd, so a failed load falls down the list. Before startWithNetworks the
 * list is empty, and every call returns false.
 */
package com.synotor.wmads

import android.content.Context
import com.synotor.wmads.interfaces.IWMAnalyticsDelegate
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.networks.WMAdsLocation
import com.synotor.wmads.networks.WMSuperAd

/**
 * The library's entry: holds the started networks in order of preference and picks, for each
 * call, the first one that serves the location.
 */
object WMAdManager {

    /**
     * With isDebug, AdMob marks each of debugDevices as a test device.
     */
    var isDebug = false
    var debugDevices = listOf<String>()
    /**
     * Read by every network's sendEvent; while it is null, events are dropped.
     */
    var analyticsDelegate: IWMAnalyticsDelegate? = null

    private lateinit var _context: Context
    private var _networks = listOf<WMSuperAd>()

    /**
     * networks are each started by their own startFullScreenNetwork, the preferred one first.
     */
    fun startWithNetworks(context: Context, networks: List<WMSuperAd>) {
        // The application context outlives any one activity; it is passed to each load.
        _context = context.applicationContext
        _networks = networks
    }

    /*
    ***************************************************************************************************
                                    Full Screen Ads
    ***************************************************************************************************
    */
    /**
     * Returns false when no network has the location or the first one could not send a request;
     * a network that fails to fill hands the location on through loadAnotherAd.
     */
    fun loadFullScreenAds(location: WMAdsLocation): Boolean {
        return loadFrom(_networks, location)
    }
    internal fun loadAnotherAd(failed: WMSuperAd, location: WMAdsLocation) {
        // Only networks ranked after the failed one are tried. With [A, B, C] and B failing,
        // indexOf gives 1 and drop(2) leaves [C]. A network not in the list gives -1 and drop(0),
        // so the whole list is tried again.
        loadFrom(_networks.drop(_networks.indexOf(failed) + 1), location)
    }
    private fun loadFrom(networks: List<WMSuperAd>, location: WMAdsLocation): Boolean {
        return networks.firstOrNull { it.hasLocation(location) }?.loadFullScreenAds(_context, location) ?: false
    }
    fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMAdsLocation): Boolean {
        // Networks without a loaded ad are skipped, so a lower-ranked network that filled can
        // still show.
        return _networks.firstOrNull { it.hasLocation(location) && it.isLoaded(location) }
                ?.showFullScreenAdsWithDelegate(delegate, location) ?: false
    }

    /*
    ***************************************************************************************************
                                    Reward Videos
    ***************************************************************************************************
    */
    /**
     * True when a network that has the zone has a video ready; the others that have it cache one.
     */
    fun checkRewardVideoForZone(location: WMAdsLocation): Boolean {
        var isReady = false
        // Every network with the location is visited, so each one that lacks a video starts
        // caching. With A ready and B not, the result is true and B caches.
        for (network in _networks.filter { it.hasLocation(location) }) {
            if (network.checkRewardVideo(location)) {
                isReady = true
            } else {
                network.cacheRewardVideo(location, false)
            }
        }
        return isReady
    }
    fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMAdsLocation): Boolean {
        return _networks.firstOrNull { it.hasLocation(location) && it.checkRewardVideo(location) }
                ?.showRewardVideoWithDelegate(delegate, location) ?: false
    }
}
