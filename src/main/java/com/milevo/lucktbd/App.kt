/*
 * Initializes the Audience Network ads SDK and OneSignal push once per process, before any
 * activity starts, and shows pushes as notifications even while the app is in focus.
 */
package com.milevo.lucktbd

import android.app.Application
import com.facebook.ads.AudienceNetworkAds
import com.onesignal.OneSignal

class App: Application() {
    override fun onCreate() {
        super.onCreate()
        AudienceNetworkAds.initialize(this)
        OneSignal.startInit(this).apply {
            inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            unsubscribeWhenNotificationsAreDisabled(true)
        }.init()
    }
}
