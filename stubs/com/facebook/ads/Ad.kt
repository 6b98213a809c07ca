// Stand-in for Facebook's Audience Network SDK, whose ad servers can't be reached here: see README.
package com.facebook.ads

/**
 * Empty here, while the SDK's Ad declares destroy and getPlacementId.
 */
interface Ad
