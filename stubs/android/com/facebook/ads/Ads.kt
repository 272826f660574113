/*
 * Stand-in for Facebook Audience Network, an ad service that is not rebuilt (the served SDK loads
 * its code from a DEX file at run time, which can't run on the JVM). A banner shows a plain
 * placeholder, and a native ad load delivers a placeholder ad to its listener.
 */
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

object AudienceNetworkAds {
    private var initialized = false

    @JvmStatic
    fun initialize(context: Context) {
        initialized = true
    }

    @JvmStatic
    fun isInitialized(context: Context) = initialized
}

interface Ad

class AdError(val errorCode: Int, val errorMessage: String)

interface NativeAdListener {
    fun onError(ad: Ad?, error: AdError?)
    fun onAdLoaded(ad: Ad?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
    fun onMediaDownloaded(ad: Ad?)
}

class AdSize private constructor(val height: Int) {
    companion object {
        @JvmField
        val BANNER_HEIGHT_50 = AdSize(50)
    }
}

class AdView(context: Context, placementId: String, private val adSize: AdSize) : LinearLayout(context), Ad {
    fun loadAd() {
        removeAllViews()
        addView(TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
        }, LayoutParams(LayoutParams.MATCH_PARENT, (adSize.height * resources.displayMetrics.density).toInt()))
    }

    fun destroy() = removeAllViews()
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class NativeAdLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class AdOptionsView(context: Context, nativeAd: NativeAd, layout: NativeAdLayout) : LinearLayout(context)

class NativeAd(context: Context, placementId: String) : Ad {
    inner class NativeLoadAdConfig internal constructor(val listener: NativeAdListener?)

    inner class NativeAdLoadConfigBuilder internal constructor() {
        private var listener: NativeAdListener? = null

        fun withAdListener(listener: NativeAdListener) = apply { this.listener = listener }

        fun build() = NativeLoadAdConfig(listener)
    }

    private var loaded = false

    val advertiserName get() = if (loaded) "Placeholder Advertiser" else null
    val adBodyText get() = if (loaded) "A placeholder ad." else null
    val adSocialContext get() = if (loaded) "Ad" else null
    val adCallToAction get() = if (loaded) "Learn More" else null
    val sponsoredTranslation get() = if (loaded) "Sponsored" else null

    fun hasCallToAction() = adCallToAction != null

    fun buildLoadAdConfig() = NativeAdLoadConfigBuilder()

    /** Delivers the placeholder ad on the main thread, as a network load would. */
    fun loadAd(config: NativeLoadAdConfig) {
        Handler(Looper.getMainLooper()).post {
            loaded = true
            config.listener?.onAdLoaded(this)
        }
    }

    /** A placeholder ad counts no impressions or clicks. */
    fun registerViewForInteraction(view: View, mediaView: MediaView, iconView: MediaView, clickableViews: List<View>) {}

    fun unregisterView() {}
}
