/*
 * Shows today's three prize amounts and the signed-in user's ticket numbers, with buttons that
 * open the result, participant and winner screens. onCreate leads to init, which fills the
 * lateinit fields before the two Retrofit calls that need them start. Both requests are keyed by
 * getNumericToday() and fill text views from their asynchronous callbacks. Failed requests change
 * nothing on screen. The banner ad kept in adView is released in onDestroy.
 */
package com.milevo.lucktbd.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.facebook.ads.AdView
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.milevo.lucktbd.R
import com.milevo.lucktbd.api.LotteryApi
import com.milevo.lucktbd.api.retrofit
import com.milevo.lucktbd.models.Player
import com.milevo.lucktbd.models.Ticket
import com.milevo.lucktbd.utils.getNumericToday
import com.milevo.lucktbd.utils.initBannerAd
import com.milevo.lucktbd.utils.launch
import com.milevo.lucktbd.utils.onClick
import com.milevo.lucktbd.utils.setupToolbar
import com.milevo.lucktbd.utils.toBangla
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GameActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth

    /**
     * Nullable because it is only set inside init, so onDestroy uses a safe call.
     */
    private var adView: AdView? = null
    private lateinit var lotteryApi: LotteryApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        setupToolbar("Game")
        init()
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts as back, and the item still falls through to super.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    // initialize
    private fun init() {
        // Must run before getLottery and getPlayer, which read the lateinit auth and lotteryApi.
        initVars()
        initOnClick()
        adView = initBannerAd(R.id.gameBannerAdContainer)
        getLottery()
        getPlayer()
    }

    private fun initVars() {
        auth = FirebaseAuth.getInstance()
        lotteryApi = retrofit().create(LotteryApi::class.java)
    }

    private fun initOnClick() {
        findViewById<MaterialCardView>(R.id.gameResultBtn).onClick { launch(DrawLotteryActivity::class.java) }
        findViewById<MaterialCardView>(R.id.gameParticipantBtn).onClick { launch(ParticipantsActivity::class.java) }
        findViewById<LinearLayout>(R.id.gameWinnersListContainer).onClick { launch(WinnerListActivity::class.java) }
    }

    // get lottery info
    private fun getLottery() {
        lotteryApi.getLottery(date = getNumericToday()).enqueue(object : Callback<Ticket> {
            override fun onResponse(call: Call<Ticket>, response: Response<Ticket>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        // Each prize is turned into a string, passed through toBangla, and
                        // suffixed with টাকা, so a firstPrize of 5000 shows the toBangla form of
                        // "5000" followed by টাকা.
                        findViewById<AppCompatTextView>(R.id.game1stPriceTxt).text = "${"${it.firstPrize}".toBangla()} টাকা"
                        findViewById<AppCompatTextView>(R.id.game2ndPriceTxt).text = "${"${it.secondPrize}".toBangla()} টাকা"
                        findViewById<AppCompatTextView>(R.id.game3rdPriceTxt).text = "${"${it.thirdPrize}".toBangla()} টাকা"
                    }
                }
            }
            // Errors are ignored and the prize views keep their layout text.
            override fun onFailure(call: Call<Ticket>, t: Throwable) {}
        })
    }

    // get player info
    private fun getPlayer() {
        // Needs a signed-in Firebase user, because the non-null assertion on currentUser throws
        // otherwise.
        lotteryApi.getPlayer(auth.currentUser!!.uid, getNumericToday()).enqueue(object : Callback<Player> {
            override fun onResponse(call: Call<Player>, response: Response<Player>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        val s = StringBuilder()
                        // A tickets value of "12,34,56" gives three parts that are joined as "12,
                        // 34, 56". The text is set only on the last iteration, and an empty string
                        // splits into one empty part, which sets the text to empty.
                        val ticketNumbers = it.tickets.split(",")
                        var i = 0
                        for (number in ticketNumbers) {
                            s.append(number)
                            if (i != ticketNumbers.size - 1)
                                s.append(", ")
                            if (i == ticketNumbers.size - 1)
                                findViewById<AppCompatTextView>(R.id.gameLotteryNumbersTxt).text = s.toString()
                            i++
                        }
                    }
                }
            }
            // Errors are ignored, and the numbers view is left as the layout set it.
            override fun onFailure(call: Call<Player>, t: Throwable) {}
        })
    }

}
