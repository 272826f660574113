/*
 * Stand-in for OneSignal 3.x push notifications, a service that is not rebuilt: startInit(..).init()
 * keeps the chosen settings.
 */
package com.onesignal

import android.content.Context

object OneSignal {
    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    var settings: Builder? = null
        private set

    class Builder internal constructor(val context: Context) {
        var inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert
            private set
        var unsubscribeWhenNotificationsAreDisabled = false
            private set

        fun inFocusDisplaying(option: OSInFocusDisplayOption) = apply { inFocusDisplayOption = option }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) =
            apply { unsubscribeWhenNotificationsAreDisabled = set }

        /**
         * Only stores this builder, unlike OneSignal, whose init starts the SDK and push
         * registration.
         */
        fun init() {
            settings = this
        }
    }

    @JvmStatic
    fun startInit(context: Context) = Builder(context)
}
