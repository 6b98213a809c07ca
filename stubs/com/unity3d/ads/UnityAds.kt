// Stand-in for Unity Ads 3, whose ad servers can't be reached here: see README.
package com.unity3d.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * Initialized with a numeric game id, every non-blank placement is ready; a shown placement is
 * ready again a second later. Any other game id fails with INVALID_ARGUMENT.
 */
object UnityAds {

    enum class FinishState { ERROR, SKIPPED, COMPLETED }
    enum class UnityAdsError { INVALID_ARGUMENT }

    private var _listener: IUnityAdsListener? = null
    private var _isInitialized = false
    private var _debugMode = false
    private val _shownPlacements = HashSet<String>()

    fun initialize(activity: Activity, gameId: String, listener: IUnityAdsListener) {
        _listener = listener
        _isInitialized = false
        _shownPlacements.clear()
        // Checks the shape of the game id after 200 ms; unlike the SDK, it sends no
        // onUnityAdsReady at start.
        Handler(Looper.getMainLooper()).postDelayed({
            if (Regex("\\d+").matches(gameId)) {
                _isInitialized = true
            } else {
                listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Invalid game id: $gameId")
            }
        }, 200)
    }

    fun isReady(placementId: String): Boolean {
        return _isInitialized && placementId.isNotBlank() && placementId !in _shownPlacements
    }

    /**
     * Plays a ready placement to its end.
     */
    fun show(activity: Activity, placementId: String) {
        if (!isReady(placementId)) return
        _shownPlacements.add(placementId)
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            _listener?.onUnityAdsStart(placementId)
            // Always finishes COMPLETED at once, while a real ad can end SKIPPED or ERROR.
            _listener?.onUnityAdsFinish(placementId, FinishState.COMPLETED)
        }
        handler.postDelayed({
            _shownPlacements.remove(placementId)
            _listener?.onUnityAdsReady(placementId)
        }, 1000)
    }

    fun setDebugMode(debugMode: Boolean) {
        _debugMode = debugMode
    }
    fun getDebugMode() = _debugMode
}
