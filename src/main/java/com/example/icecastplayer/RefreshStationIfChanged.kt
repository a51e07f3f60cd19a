/*
 * Suspends on the activity's sync client refresh, returning its Boolean result.
 */
package com.example.icecastplayer

suspend fun refreshStationIfChanged(activity: MainActivity): Boolean {
    return activity.stationSyncClient.refreshFromRemoteIfChanged()
}
