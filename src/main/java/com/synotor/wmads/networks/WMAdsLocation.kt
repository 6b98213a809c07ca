/*
 * Lists the ad places; they serve as keys of the WMDictionary of ids that a network starts with.
 */
package com.synotor.wmads.networks

/**
 * The places where the app shows an ad; each network is started with a key for every location
 * it serves.
 */
enum class WMAdsLocation {
    FullScreenDefault,
    VideoDefault,
    VideoHome
}
