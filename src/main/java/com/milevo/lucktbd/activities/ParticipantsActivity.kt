/*
 * Loads today's participants and lists their names in a divided vertical RecyclerView. init sets
 * up the list, then initVars creates the progress dialog and API, then getParticipants shows the
 * dialog and starts the request. Every callback path dismisses the dialog first. An empty list, a
 * null body, an HTTP error or a network failure each show a toast-style message, and the adapter
 * is only set when at least one player came back.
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
import com.milevo.lucktbd.adapters.ParticipantAdapter
import com.milevo.lucktbd.api.LotteryApi
import com.milevo.lucktbd.api.retrofit
import com.milevo.lucktbd.models.Player
import com.milevo.lucktbd.utils.getNumericToday
import com.milevo.lucktbd.utils.initBannerAd
import com.milevo.lucktbd.utils.newDialog
import com.milevo.lucktbd.utils.setupToolbar
import com.milevo.lucktbd.utils.showMsg
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ParticipantsActivity : AppCompatActivity() {

    private lateinit var dialog: KProgressHUD

    /**
     * Created in init and destroyed in onDestroy, and stays null if init never ran.
     */
    private var adView: AdView? = null
    private lateinit var lotteryApi: LotteryApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_participants)
        setupToolbar("Participants")
        init()
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    // initialize
    private fun init() {
        // The layout manager and divider are attached before the adapter, which arrives later from
        // the network callback.
        findViewById<RecyclerView>(R.id.participantsRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.participantsRecyclerView).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        initVars()
        adView = initBannerAd(R.id.participantsBannerAdContainer)
        getParticipants()
    }

    private fun initVars() {
        dialog = newDialog()
        lotteryApi = retrofit().create(LotteryApi::class.java)
    }

    // get participants name
    private fun getParticipants() {
        // Shown before enqueueing, so each callback below must dismiss it.
        dialog.show()
        lotteryApi.getPlayers(getNumericToday()).enqueue(object : Callback<List<Player>> {
            override fun onResponse(call: Call<List<Player>>, response: Response<List<Player>>) {
                dialog.dismiss()
                if (response.isSuccessful) {
                    // A null body and an unsuccessful response both lead to the same failure
                    // message.
                    if (response.body() != null) {
                        val players = response.body()!!
                        if (players.isNotEmpty()) {
                            val names = mutableListOf<String>()
                            var i = 0
                            for (player in players) {
                                names.add(player.playerName)
                                // The adapter is built once, after the last name is added, so
                                // three players set it on i == 2 with all three names.
                                if (i == players.size - 1) {
                                    findViewById<RecyclerView>(R.id.participantsRecyclerView).adapter = ParticipantAdapter(names)
                                }
                                i++
                            }
                        } else showMsg("No Participants Found")
                    } else showMsg("Failed To Get Participants")
                } else showMsg("Failed To Get Participants")
            }
            // Covers transport errors, such as no connection or a parse failure, as distinct from
            // HTTP error codes.
            override fun onFailure(call: Call<List<Player>>, t: Throwable) {
                dialog.dismiss()
                showMsg("Failed To Get Participants")
            }
        })
    }

}
