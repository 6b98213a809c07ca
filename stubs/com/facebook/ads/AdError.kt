// Stand-in for Facebook's Audience Network SDK, whose ad servers can't be reached here: see README.
package com.facebook.ads

class AdError(val errorCode: Int, val errorMessage: String) {
    companion object {
        val NO_FILL = AdError(1001, "No fill")
    }
}
