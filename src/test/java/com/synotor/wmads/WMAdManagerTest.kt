/*
 * Drives WMAdManager end to end under Robolectric, with WMAdMob, WMFacebookAds and WMUnityAds
 * running over the Google, Facebook and Unity ad classes, which answer on the main looper after
 * fixed delays. The test class is itself the app's full-screen, reward-video and analytics
 * delegate. It records each callback in calls and each event in events, and tests compare these
 * with exact lists. Tests advance time with idle before asserting, and setUp resets the networks'
 * singletons and the global flags so that no state crosses tests.
 */
package com.synotor.wmads

import android.app.Activity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.InterstitialAd
import com.synotor.wmads.interfaces.IWMAnalyticsDelegate
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.networks.WMAdMob
import com.synotor.wmads.networks.WMAdsAnalyticsNotifications
import com.synotor.wmads.networks.WMAdsLocation
import com.synotor.wmads.networks.WMAdsLocation.FullScreenDefault
import com.synotor.wmads.networks.WMAdsLocation.VideoDefault
import com.synotor.wmads.networks.WMAdsLocation.VideoHome
import com.synotor.wmads.networks.WMFacebookAds
import com.synotor.wmads.networks.WMSuperAd
import com.synotor.wmads.networks.WMUnityAds
import com.synotor.wmads.utils.WMDictionary
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The app's side: it starts the networks, hands them to WMAdManager and hears the delegates.
 */
@RunWith(RobolectricTestRunner::class)
class WMAdManagerTest : IWMFullScreenAdDelegate, IWMRewardVideoDelegate, IWMAnalyticsDelegate {

    /**
     * Set anew in setUp, so each test shows on a fresh activity.
     */
    override lateinit var activityContext: Activity
    /**
     * Delegate callbacks in order of arrival; tests compare the exact sequence.
     */
    private val calls = ArrayList<String>()
    /**
     * Holds analytics events as class name and event, with " video" added for video events, for
     * example "WMUnityAds Error video".
     */
    private val events = ArrayList<String>()

    override fun adDidShow() { calls += "adDidShow" }
    override fun adDidHide() { calls += "adDidHide" }
    override fun onWillDisplayRewardVideo() { calls += "display" }
    override fun onWillStartRewardVideo() { calls += "start" }
    override fun videoDidHide() { calls += "videoDidHide" }
    override fun rewardVideoGiveReward(giveReward: Boolean) { calls += "reward $giveReward" }
    override fun adEvent(network: WMSuperAd, event: WMAdsAnalyticsNotifications, message: String?, isVideo: Boolean) {
        events += "${network.javaClass.simpleName} $event" + if (isVideo) " video" else ""
    }

    @Before
    fun setUp() {
        // Each test is a new start of the app: the networks' singletons are dropped.
        for (network in listOf(WMAdMob::class.java, WMFacebookAds::class.java, WMUnityAds::class.java)) {
            // set(null, null) clears a static field, so the next startFullScreenNetwork builds a
            // fresh network instead of returning one left from an earlier test.
            network.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        }
        activityContext = Robolectric.buildActivity(Activity::class.java).setup().get()
        WMAdManager.isDebug = false
        WMAdManager.analyticsDelegate = this
        WMUnityAds.isDebugMode = false
    }

    private fun keys(vararg locationsAndKeys: Pair<WMAdsLocation, String>) =
            WMDictionary().apply { locationsAndKeys.forEach { addObjectForKey(it.second, it.first) } }
    /**
     * AdRequest.answer fills only ids shaped like ca-app-pub-1/1, so "bad-unit" fails; the video
     * id is well formed.
     */
    private fun adMob(fullScreenKey: String = "ca-app-pub-1/1", needsConsent: Boolean = false) =
            WMAdMob.startFullScreenNetwork(activityContext.application,
                    keys(FullScreenDefault to fullScreenKey, VideoDefault to "ca-app-pub-1/2"), needsConsent, false)
    private fun facebook(fullScreenKey: String = "1_1") =
            WMFacebookAds.startFullScreenNetwork(keys(FullScreenDefault to fullScreenKey))
    /**
     * UnityAds.initialize fails a non-numeric gameId after 200 ms; once it succeeds, every
     * non-blank zone key is ready.
     */
    private fun unity(gameId: String = "1234", zoneKeys: WMDictionary =
            keys(FullScreenDefault to "video", VideoDefault to "rewardedVideo", VideoHome to "rewardedHome")) =
            WMUnityAds.startFullScreenNetwork(activityContext, gameId, zoneKeys)
    private fun start(vararg networks: WMSuperAd) = WMAdManager.startWithNetworks(activityContext, networks.toList())
    /**
     * Runs main-looper tasks that fall due within the time; the default 300 ms covers the 200 ms
     * load answers but not UnityAds' 1000 ms re-ready.
     */
    private fun idle(milliseconds: Long = 300) = ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS)
    private fun cachedAd(network: WMAdMob, location: WMAdsLocation): InterstitialAd {
        // Reads WMAdMob's private per-location interstitials by reflection, so a test can inspect
        // a request or fire a listener by hand.
        val ads = WMAdMob::class.java.getDeclaredField("_interstitialsForLocations").apply { isAccessible = true }
        return (ads.get(network) as WMDictionary).getObjectforKey(location) as InterstitialAd
    }

    /*
    ***************************************************************************************************
                                    Full Screen Ads
    ***************************************************************************************************
    */
    @Test
    fun startedNetworksServeInOrderOfPreference() {
        val adMob = adMob()
        val facebook = facebook()
        start(adMob, facebook)
        // A second start, even with no keys, returns the same instance.
        assertSame(adMob, WMAdMob.startFullScreenNetwork(activityContext.application, keys()))

        assertTrue(WMAdManager.loadFullScreenAds(FullScreenDefault))
        idle()
        assertTrue(adMob.isLoaded(FullScreenDefault))
        // Only AdMob, ranked first, was asked; with no failure, nothing handed the location on to
        // Facebook.
        assertFalse(facebook.isLoaded(FullScreenDefault))
    }

    @Test
    fun eachNetworkLoadsAndReusesAnUnshownAd() {
        for (network in listOf(adMob(), facebook(), unity())) {
            start(network)
            idle()
            assertTrue(WMAdManager.loadFullScreenAds(FullScreenDefault))
            idle()
            // The second load, with the first ad still unshown, succeeds without a new request, as
            // the events below show.
            assertTrue(WMAdManager.loadFullScreenAds(FullScreenDefault))
            assertTrue(network.isLoaded(FullScreenDefault))
        }
        // Unity loads by itself; the other two sent one request each.
        assertEquals(listOf("WMAdMob Load", "WMFacebookAds Load"), events)
    }

    @Test
    fun aFailedLoadFallsBackToTheNextNetwork() {
        val unity = unity("not-a-game-id")
        val adMob = adMob("bad-unit")
        val facebook = facebook()
        start(unity, adMob, facebook)
        idle()

        // Returns false because Unity, ranked first, could not load, yet the location still passes
        // down the list. AdMob's bad unit fails and Facebook fills, taking 200 + 200 ms, within
        // the 500.
        assertFalse(WMAdManager.loadFullScreenAds(FullScreenDefault))
        idle(500)
        assertTrue(facebook.isLoaded(FullScreenDefault))
        assertEquals(listOf("WMUnityAds Error video", "WMUnityAds Error", "WMAdMob Load", "WMAdMob Error",
                "WMFacebookAds Load"), events)
    }

    @Test
    fun theLastNetworkToFailLoadsNothingMore() {
        start(facebook("bad-placement"))
        WMAdManager.loadFullScreenAds(FullScreenDefault)
        idle(5000)
        // Facebook is the only network, so its failure hands the location to no one; no second
        // Load follows, even after 5000 ms.
        assertEquals(listOf("WMFacebookAds Load", "WMFacebookAds Error"), events)

        events.clear()
        start(adMob())
        // AdMob has keys only for FullScreenDefault and VideoDefault, so no network has VideoHome
        // and nothing is sent.
        assertFalse(WMAdManager.loadFullScreenAds(VideoHome))
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun eachNetworkShowsAndLoadsAnotherAfterTheDismissal() {
        // Unity has zone keys for full-screen ads alone.
        val unity = unity(zoneKeys = keys(FullScreenDefault to "video"))
        for (network in listOf(adMob(), facebook(), unity)) {
            calls.clear()
            start(network)
            idle()
            WMAdManager.loadFullScreenAds(FullScreenDefault)
            idle()
            assertTrue(WMAdManager.showFullScreenAdsWithDelegate(this, FullScreenDefault))
            // isLoaded turns false as soon as the show starts, before the posted open and close
            // run.
            assertFalse(network.isLoaded(FullScreenDefault))
            idle()
            assertEquals(listOf("adDidShow", "adDidHide"), calls)
            // 1000 ms covers the reload's 200 ms answer. UnityAds makes a shown placement ready
            // again 1000 ms after the show, which is passed here at 1300.
            idle(1000)
            assertTrue(network.isLoaded(FullScreenDefault))
        }
        assertEquals(2, events.count { it == "WMAdMob Load" })
        assertEquals(2, events.count { it == "WMFacebookAds Load" })

        // An error during the show ends it as well.
        calls.clear()
        // Unity, the last network started, is loaded again, so it takes this show.
        assertTrue(WMAdManager.showFullScreenAdsWithDelegate(this, FullScreenDefault))
        unity.onUnityAdsError(UnityAds.UnityAdsError.INVALID_ARGUMENT, "Show failed")
        // Checked before any idle, so the start and finish that UnityAds.show posted have not run,
        // and adDidHide comes from the error alone.
        assertEquals(listOf("adDidHide"), calls)
    }

    @Test
    fun showSkipsNetworksWithNothingLoaded() {
        start(adMob("bad-unit"), facebook())
        // Nothing is loaded yet, so both networks are skipped.
        assertFalse(WMAdManager.showFullScreenAdsWithDelegate(this, FullScreenDefault))
        WMAdManager.loadFullScreenAds(FullScreenDefault)
        idle(500)
        // The load fell from AdMob to Facebook, which filled by 400 ms, so the show skips the
        // unloaded AdMob.
        assertTrue(WMAdManager.showFullScreenAdsWithDelegate(this, FullScreenDefault))
        assertEquals("WMFacebookAds Show", events.last())
    }

    @Test
    fun eventsReachTheAnalyticsDelegate() {
        val adMob = adMob()
        start(adMob)
        WMAdManager.loadFullScreenAds(FullScreenDefault)
        idle()
        // Fired by hand on AdMob's cached ad; it is recorded as a Click before the Show.
        cachedAd(adMob, FullScreenDefault).adListener!!.onAdLeftApplication()
        WMAdManager.showFullScreenAdsWithDelegate(this, FullScreenDefault)
        // Replacing the networks leaves only Facebook, whose bad placement gives Load, then Error,
        // within the 300 ms idle.
        start(facebook("bad-placement"))
        WMAdManager.loadFullScreenAds(FullScreenDefault)
        idle()
        assertEquals(listOf("WMAdMob Load", "WMAdMob Click", "WMAdMob Show", "WMFacebookAds Load",
                "WMFacebookAds Error"), events)
    }

    /*
    ***************************************************************************************************
                                    Reward Videos
    ***************************************************************************************************
    */
    @Test
    fun adMobCachesAndShowsARewardVideo() {
        val adMob = adMob()
        // Facebook has no VideoDefault key, so only AdMob takes part in the reward calls.
        start(adMob, facebook())
        // Needed because AdMob makes its video only on resume, as the next test shows.
        adMob.onResume(activityContext)

        // False at first; this call starts AdMob caching, and after the 200 ms answer the next
        // check is true.
        assertFalse(WMAdManager.checkRewardVideoForZone(VideoDefault))
        idle()
        assertTrue(WMAdManager.checkRewardVideoForZone(VideoDefault))
        assertTrue(WMAdManager.showRewardVideoWithDelegate(this, VideoDefault))
        idle()
        assertEquals(listOf("display", "start", "reward true", "videoDidHide"), calls)
        // The closed video caches the next one.
        idle()
        assertTrue(WMAdManager.checkRewardVideoForZone(VideoDefault))
    }

    @Test
    fun adMobVideoFollowsTheLifecycleAndTimesOutWhilePaused() {
        val adMob = adMob()
        start(adMob)
        WMAdManager.checkRewardVideoForZone(VideoDefault)
        idle()
        // Without onResume no video exists, so even after idle the check is false.
        assertFalse("created only on resume", WMAdManager.checkRewardVideoForZone(VideoDefault))

        adMob.onResume(activityContext)
        WMAdManager.checkRewardVideoForZone(VideoDefault)
        idle()
        adMob.onPause(activityContext)
        assertTrue(WMAdManager.showRewardVideoWithDelegate(this, VideoDefault))
        idle(4900)
        assertEquals(listOf<String>(), calls)
        idle(200)
        // While paused, RewardedVideoAd.show played nothing. AdMob gives up between 4900 and 5100
        // ms after the show: first no reward, then the hide, logged as a video error.
        assertEquals(listOf("reward false", "videoDidHide"), calls)
        assertEquals("WMAdMob Error video", events.last())

        adMob.onDestroy(activityContext)
        assertFalse(WMAdManager.checkRewardVideoForZone(VideoDefault))

        // Recreated while the next video loads, as on rotation, the activity gets a video of its own.
        val (rotated, recreated) = List(2) { Robolectric.buildActivity(Activity::class.java).setup().get() }
        adMob.onResume(rotated)
        WMAdManager.checkRewardVideoForZone(VideoDefault)
        // The first activity is destroyed before its 200 ms answer, yet the check after recreation
        // is still true.
        adMob.onDestroy(rotated)
        adMob.onResume(recreated)
        WMAdManager.checkRewardVideoForZone(VideoDefault)
        idle()
        assertTrue(WMAdManager.checkRewardVideoForZone(VideoDefault))
    }

    @Test
    fun unityRewardsOnlyACompletedVideo() {
        val unity = unity()
        start(adMob(), unity)
        idle()
        // Unity's placements are ready after init. AdMob, which was not resumed, has no video, so
        // the show below goes to Unity.
        assertTrue(WMAdManager.checkRewardVideoForZone(VideoDefault))
        assertTrue(WMAdManager.showRewardVideoWithDelegate(this, VideoDefault))
        idle()
        assertEquals(listOf("display", "reward true", "videoDidHide"), calls)
        // UnityAds keeps a shown placement unready for 1000 ms, so a second show finds no video.
        assertFalse(WMAdManager.showRewardVideoWithDelegate(this, VideoDefault))

        calls.clear()
        assertTrue(WMAdManager.showRewardVideoWithDelegate(this, VideoHome))
        // SKIPPED is fed by hand before UnityAds' posted COMPLETED runs; the later finish run by
        // the idle adds nothing.
        unity.onUnityAdsFinish("rewardedHome", UnityAds.FinishState.SKIPPED)
        idle()
        assertEquals(listOf("reward false", "videoDidHide"), calls)

        // An error during the video ends it as well.
        calls.clear()
        // Passes the 1000 ms after which UnityAds makes the VideoDefault placement ready again.
        idle(1000)
        assertTrue(WMAdManager.showRewardVideoWithDelegate(this, VideoDefault))
        unity.onUnityAdsError(UnityAds.UnityAdsError.INVALID_ARGUMENT, "Show failed")
        assertEquals(listOf("videoDidHide"), calls)
    }

    /*
    ***************************************************************************************************
                                    Consent and Debug
    ***************************************************************************************************
    */
    @Test
    fun adMobRequestsCarryNpaOnlyWhenConsentIsNeeded() {
        val adMob = adMob(needsConsent = true)
        start(adMob)
        WMAdManager.loadFullScreenAds(FullScreenDefault)
        val request = cachedAd(adMob, FullScreenDefault).request!!
        // While consent is needed, npa "1" is carried in AdMobAdapter's extras.
        assertEquals("1", request.networkExtras[AdMobAdapter::class.java]!!.getString("npa"))
        assertEquals(listOf<String>(), request.testDevices)

        adMob.updateUserConsent(false, false)
        idle()
        WMAdManager.showFullScreenAdsWithDelegate(this, FullScreenDefault)
        idle()
        // The load made after the dismissal, following updateUserConsent(false, false), carries no
        // AdMobAdapter extras.
        assertNull(cachedAd(adMob, FullScreenDefault).request!!.networkExtras[AdMobAdapter::class.java])
    }

    @Test
    fun debugModeReachesAdMobAndUnity() {
        WMAdManager.isDebug = true
        WMAdManager.debugDevices = listOf("device-1", "device-2")
        WMUnityAds.isDebugMode = true
        val adMob = adMob()
        start(adMob, unity())
        WMAdManager.loadFullScreenAds(FullScreenDefault)
        // The devices arrive in the order given.
        assertEquals(listOf("device-1", "device-2"), cachedAd(adMob, FullScreenDefault).request!!.testDevices)
        assertTrue(UnityAds.getDebugMode())
    }
}
