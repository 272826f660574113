/*
 * Lists every winner returned by the lottery API in a RecyclerView with vertical dividers, and
 * shows a banner ad. init prepares the API, the dialog and the list's layout manager before
 * requesting winners, and keeps the banner so onDestroy can release it. The reply fills the list
 * only when it is successful and non-empty; otherwise a message appears, but unlike the wallet
 * screen this one stays open.
 */
package com.milevo.lucktbd.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.AdView
import com.kaopiz.kprogresshud.KProgressHUD
import com.milevo.lucktbd.R
import com.milevo.lucktbd.adapters.WinnerAdapter
import com.milevo.lucktbd.api.LotteryApi
import com.milevo.lucktbd.api.retrofit
import com.milevo.lucktbd.models.Winner
import com.milevo.lucktbd.utils.initBannerAd
import com.milevo.lucktbd.utils.newDialog
import com.milevo.lucktbd.utils.setupToolbar
import com.milevo.lucktbd.utils.showMsg
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WinnerListActivity : AppCompatActivity() {
    private lateinit var lotteryApi:LotteryApi
    private lateinit var dialog:KProgressHUD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_winner_list)

        setupToolbar("Winner List")

        init()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home ->{
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun init() {
        initVars()
        // The banner returned by initBannerAd is kept so onDestroy can release it.
        adView = initBannerAd(R.id.winnersListBannerAdContainer)
        getWinners()
    }

    private var adView: AdView? = null

    /**
     * adView stays null if the activity is destroyed before init creates the banner, so destroy is
     * skipped.
     */
    override fun onDestroy() {
        // The banner is destroyed before super.onDestroy tears down the activity.
        adView?.destroy()
        super.onDestroy()
    }

    private fun getWinners(){
        dialog.show()
        lotteryApi.getAllWinners().enqueue(object :Callback<List<Winner>>{
            override fun onResponse(call: Call<List<Winner>>, response: Response<List<Winner>>) {
                // The dialog closes before the checks, so it goes away on every response.
                dialog.dismiss()
                if (response.isSuccessful){
                    if (response.body() != null){
                        // An empty list sets no adapter and only shows a message, so the
                        // RecyclerView stays blank.
                        if (response.body()!!.size > 0){
                            findViewById<RecyclerView>(R.id.winnerListRecyclerView).adapter = WinnerAdapter(response.body()!!)
                        } else {
                            showMsg("No Winners Yet!!")
                        }
                    } else {
                        showMsg("Failed To Get Winners List")
                    }

                } else {
                    showMsg("Failed To Get Winners List")
                }
            }

            // A network failure shows the same message as a bad response and leaves the screen
            // open.
            override fun onFailure(call: Call<List<Winner>>, t: Throwable) {
                dialog.dismiss()
                showMsg("Failed To Get Winners List")
            }
        })
    }

    private fun initVars() {
        lotteryApi = retrofit().create(LotteryApi::class.java)
        dialog = newDialog()

        // The layout manager and divider are set here, before getWinners can attach an adapter,
        // because a RecyclerView cannot lay out items without a layout manager.
        findViewById<RecyclerView>(R.id.winnerListRecyclerView).layoutManager = LinearLayoutManager(this@WinnerListActivity)
        findViewById<RecyclerView>(R.id.winnerListRecyclerView).addItemDecoration(DividerItemDecoration(this@WinnerListActivity,DividerItemDecoration.VERTICAL))
    }
}
