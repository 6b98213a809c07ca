// Stand-in for the Google Mobile Ads SDK (not served by any reachable registry): see README.
package com.google.ads.mediation.admob

/**
 * Names the adapter whose network extras a request carries.
 */
class AdMobAdapter
