/*
 * Shows the signed-in user's wallet balance from the lottery API, offers add-money and withdraw
 * screens, and shows a native ad. onCreate sets the layout and toolbar, then init builds the
 * progress dialog, Firebase auth and the Retrofit API before anything uses them. It then wires the
 * swipe-to-refresh and card clicks, starts the ad load and sends the first balance request. Each
 * balance request shows the dialog and dismisses it in every callback, and any failure shows a
 * message and closes the activity. The ad loads asynchronously and is drawn only once its listener
 * reports it loaded.
 */
package com.milevo.lucktbd.activities

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.kaopiz.kprogresshud.KProgressHUD
import com.milevo.lucktbd.R
import com.milevo.lucktbd.api.LotteryApi
import com.milevo.lucktbd.api.retrofit
import com.milevo.lucktbd.models.User
import com.milevo.lucktbd.utils.launch
import com.milevo.lucktbd.utils.newDialog
import com.milevo.lucktbd.utils.onClick
import com.milevo.lucktbd.utils.setupToolbar
import com.milevo.lucktbd.utils.showMsg
import com.milevo.lucktbd.utils.toBangla
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletActivity : AppCompatActivity() {
    /**
     * These three are lateinit and assigned only in initVars, so any code reading them must run
     * after init has called it.
     */
    private lateinit var auth:FirebaseAuth
    private lateinit var dialog:KProgressHUD
    private lateinit var lotteryApi:LotteryApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        setupToolbar("Wallet")

        init()
    }
    /**
     * The toolbar's up arrow acts as back, and the item is still passed on to super, whose result
     * is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * initVars must come first because getBalance uses the dialog, auth and lotteryApi it assigns.
     */
    private fun init() {
        initVars()
        initOnClick()
        initNativeAd()
        getBalance()
    }

    private fun initVars() {
        dialog = newDialog()
        auth = FirebaseAuth.getInstance()
        lotteryApi = retrofit().create(LotteryApi::class.java)
    }

    private fun getBalance(){
        dialog.show()
        // Needs a signed-in Firebase user, because the !! throws when currentUser is null.
        lotteryApi.getUser(auth.currentUser!!.uid).enqueue(object :Callback<User>{
            override fun onResponse(call: Call<User>, response: Response<User>) {
                // The dialog is dismissed before any branching, so it closes whatever the outcome.
                dialog.dismiss()
                if (response.isSuccessful){
                    if (response.body() != null){
                        val walletCurrentBalance = findViewById<AppCompatTextView>(R.id.walletCurrentBalance)
                        // The balance's string form goes through toBangla and gets the currency
                        // word appended before it is shown.
                        val balance = response.body()!!.balance.toString().toBangla() + " টাকা"
                        walletCurrentBalance.text = balance
                    } else {
                        // The trailing 1 and 2 tell an empty body apart from an unsuccessful
                        // status. Both close the screen, because there is no balance to show.
                        showMsg("Couldn't Check Balance 1")
                        finish()
                    }
                } else {
                    showMsg("Couldn't Check Balance 2")
                    finish()
                }
            }

            // Network or conversion failures land here and also close the activity.
            override fun onFailure(call: Call<User>, t: Throwable) {
                dialog.dismiss()
                showMsg("Unknown Error")
                finish()
            }

        })
    }

    private fun initOnClick() {
        val srl = findViewById<SwipeRefreshLayout>(R.id.walletSrl)
        // The spinner is cleared right after the request is queued, before any reply, so only the
        // progress dialog shows the wait.
        srl.setOnRefreshListener {
            getBalance()
            srl.isRefreshing = false
        }

        val addMoney = findViewById<MaterialCardView>(R.id.walletAddMoney)
        addMoney.onClick{
            launch(AddMoneyActivity::class.java)
        }

        val withdrawMoney = findViewById<MaterialCardView>(R.id.walletWithdrawMoney)
        withdrawMoney.onClick{
            launch(WithdrawActivity::class.java)
        }

    }

    /**
     * Builds a native ad from the placement ID in resources. The listener hands this same NativeAd
     * to inflateAd when it loads, and load errors are only logged.
     */
    private fun initNativeAd() {
        val nativeAd = NativeAd(this@WalletActivity, getString(R.string.native_ad_id))
        val loadAdConfig = nativeAd
                .buildLoadAdConfig()
                .withAdListener(object : NativeAdListener {
                    override fun onError(ad: Ad?, error: AdError?) {
                        Log.e("TAG", "onError: ${error?.errorCode}")
                    }

                    override fun onAdLoaded(ad: Ad?) {
                        Log.e("TAG", "onAdLoaded: ")
                        inflateAd(nativeAd)
                    }

                    override fun onAdClicked(ad: Ad?) {

                    }

                    override fun onLoggingImpression(ad: Ad?) {

                    }

                    override fun onMediaDownloaded(ad: Ad?) {
                        Log.e("TAG", "onMediaDownloaded: $ad")
                    }
                })
                .build()
        nativeAd.loadAd(loadAdConfig)
    }

    /**
     * Binds a loaded ad into the layout_native_ad view inside the container. It clears earlier
     * view registrations, adds the options view, fills the text fields and then registers the view
     * so the SDK can track impressions and clicks.
     */
    private fun inflateAd(nativeAd: NativeAd) {
        // Unregister last ad
        nativeAd.unregisterView()

        // Add the Ad view into the ad container.
        val nativeAdLayout = findViewById<NativeAdLayout>(R.id.walletNativeAdContainer)
        val inflater = LayoutInflater.from(this@WalletActivity)
        // Inflated with attachToRoot false so the view can be added to the container explicitly on
        // the next line.
        val adView = inflater.inflate(R.layout.layout_native_ad, nativeAdLayout, false) as LinearLayout
        nativeAdLayout.addView(adView)

        // Add the AdOptionsView
        val adChoicesContainer = adView.findViewById<LinearLayout>(R.id.ad_choices_container)
        val adOptionsView = AdOptionsView(this@WalletActivity, nativeAd, nativeAdLayout)
        // The choices container is emptied first so only one options view sits at index 0.
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val nativeAdIcon = adView.findViewById<MediaView>(R.id.native_ad_icon)
        val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdMedia = adView.findViewById<MediaView>(R.id.native_ad_media)
        val nativeAdSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val nativeAdBody = adView.findViewById<TextView>(R.id.native_ad_body)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)

        // Set the Text.
        nativeAdTitle.text = nativeAd.advertiserName
        nativeAdBody.text = nativeAd.adBodyText
        nativeAdSocialContext.text = nativeAd.adSocialContext
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // there is no call to action.
        nativeAdCallToAction.visibility = if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeAd.adCallToAction
        sponsoredLabel.text = nativeAd.sponsoredTranslation

        // Register the Title and CTA button to listen for clicks.
        val clickableViews: MutableList<View> = ArrayList()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)

        // Register the Ad view for impression and click callbacks
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews)
    }

}
