/*
 * Declares the callbacks that a network makes to the app around one full-screen ad show.
 */
package com.synotor.wmads.interfaces

import android.app.Activity

/**
 * Told when a full-screen ad that it asked for is shown and hidden.
 */
interface IWMFullScreenAdDelegate {
    /**
     * The activity that the ad is shown on.
     */
    val activityContext: Activity

    fun adDidShow()
    fun adDidHide()
}
