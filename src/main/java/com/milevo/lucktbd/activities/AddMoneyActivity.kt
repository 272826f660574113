/*
 * Collects a mobile number, an amount and a transaction id, checks them, and posts them as an
 * add-money request to the lottery backend along with the signed-in user's id and the current
 * time. onCreate calls init, which runs initVars so the dialog, auth and API fields exist before
 * the button can trigger sendRequest. init then loads a banner ad, and onDestroy releases that ad
 * view. The request runs asynchronously through Retrofit. A successful response closes the screen,
 * while an error response or a network failure only shows a message and leaves the form filled in
 * for another try.
 */
package com.milevo.lucktbd.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.kaopiz.kprogresshud.KProgressHUD
import com.milevo.lucktbd.R
import com.milevo.lucktbd.api.LotteryApi
import com.milevo.lucktbd.api.retrofit
import com.milevo.lucktbd.models.AddMoney
import com.milevo.lucktbd.utils.initBannerAd
import com.milevo.lucktbd.utils.newDialog
import com.milevo.lucktbd.utils.onClick
import com.milevo.lucktbd.utils.setupToolbar
import com.milevo.lucktbd.utils.showMsg
import kotlinx.android.synthetic.main.activity_add_money.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddMoneyActivity : AppCompatActivity() {

    /**
     * Progress overlay shown while the request is in flight; both callbacks dismiss it.
     */
    private lateinit var dialog: KProgressHUD
    /**
     * Nullable because it is only set once initBannerAd returns, and onDestroy releases it only if
     * it is present.
     */
    private var adView: AdView? = null
    private lateinit var auth: FirebaseAuth
    private lateinit var lotteryApi: LotteryApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_money)
        setupToolbar("Add Balance")
        init()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    private fun init() {
        initVars()
        initOnClick()
        this.adView = initBannerAd(R.id.addMoneyBannerAdContainer)
    }

    private fun initVars() {
        dialog = this.newDialog()
        auth = FirebaseAuth.getInstance()
        lotteryApi = retrofit().create(LotteryApi::class.java)
    }

    private fun initOnClick() {
        addMoneySendRequestBtn.onClick {
            if (addMoneyMobileNumberInput.text.isNullOrBlank())
                return@onClick showMsg("Enter Mobile Number")
            // Only the length is checked, so any eleven characters pass, whether digits or not, as
            // with 01712345678.
            if (addMoneyMobileNumberInput.text.toString().length != 11)
                return@onClick showMsg("Enter Correct Mobile Number")
            if (addMoneyAmountInput.text.isNullOrBlank()) return@onClick showMsg("Enter Amount")
            // The amount is sent as an Int, so a decimal or an out-of-range number is refused here.
            if (addMoneyAmountInput.text.toString().trim().toIntOrNull() == null)
                return@onClick showMsg("Enter Correct Amount")
            if (addMoneyTrxIdInput.text.isNullOrBlank()) return@onClick showMsg("Enter Transaction Id")
            sendRequest()
        }
    }

    private fun sendRequest() {
        dialog.show()
        val addMoney = AddMoney()
        addMoney.userId = auth.currentUser!!.uid
        addMoney.number = addMoneyMobileNumberInput.text.toString().trim()
        // This plain toInt relies on the toIntOrNull check in initOnClick, which runs on the same
        // trimmed text.
        addMoney.amount = addMoneyAmountInput.text.toString().trim().toInt()
        addMoney.trxId = addMoneyTrxIdInput.text.toString().trim()
        // Epoch milliseconds from the device clock.
        addMoney.date = System.currentTimeMillis()
        lotteryApi.sendAddMoneyRequest(addMoney)
            .enqueue(object : Callback<AddMoney> {
                // On Android, Retrofit delivers these callbacks on the main thread, so the dialog
                // and toasts can be used directly.
                override fun onResponse(call: Call<AddMoney>, response: Response<AddMoney>) {
                    dialog.dismiss()
                    // isSuccessful means an HTTP code in 200..299. The response body is never
                    // read.
                    if (response.isSuccessful) {
                        showMsg("Requested For Add Money Successfully")
                        finish()
                    } else showMsg("Failed To Request For Add Money")
                }

                override fun onFailure(call: Call<AddMoney>, t: Throwable) {
                    dialog.dismiss()
                    showMsg("Failed To Request For Add Money")
                }
            })
    }
}
