/*
 * Lists the kinds of event passed to IWMAnalyticsDelegate.adEvent.
 */
package com.synotor.wmads.networks

/**
 * The events that the networks send to the app's analytics delegate.
 */
enum class WMAdsAnalyticsNotifications {
    Load,
    Show,
    Error,
    Click
}
