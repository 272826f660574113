/*
 * Drives the home screen for today's lottery. On creation it sends three independent Retrofit
 * requests, for an optional notice banner, today's participant count and today's ticket, and each
 * fills its own views when its callback arrives. Once the ticket arrives, checkBuyStatus asks
 * whether the signed-in user already has a player entry for today and wires the buy button either
 * to GameActivity or to a purchase dialog. A purchase runs as a strict chain: checkBalance fetches
 * the user, then buyTicket lowers and saves the balance, adds the player entry, and reads and
 * increments the day's count. The fields ticket and user carry state between these steps, and the
 * shared progress HUD stays up until the chain ends.
 */
package com.milevo.lucktbd.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import coil.Coil
import coil.request.ImageRequest

import com.facebook.ads.AdView
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.kaopiz.kprogresshud.KProgressHUD
import com.milevo.lucktbd.R
import com.milevo.lucktbd.api.LotteryApi
import com.milevo.lucktbd.api.retrofit
import com.milevo.lucktbd.models.Notice
import com.milevo.lucktbd.models.Player
import com.milevo.lucktbd.models.PlayerCount
import com.milevo.lucktbd.models.Ticket
import com.milevo.lucktbd.models.User
import com.milevo.lucktbd.utils.generateTicketNumber
import com.milevo.lucktbd.utils.getNumericToday
import com.milevo.lucktbd.utils.initBannerAd
import com.milevo.lucktbd.utils.launch
import com.milevo.lucktbd.utils.newDialog
import com.milevo.lucktbd.utils.onClick
import com.milevo.lucktbd.utils.open
import com.milevo.lucktbd.utils.showMsg
import com.milevo.lucktbd.utils.toBangla

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth

    /**
     * Shared progress HUD: checkBalance shows it, and every ending branch of the purchase chain
     * dismisses it, whether the purchase succeeds or fails.
     */
    lateinit var dialog: KProgressHUD
    /**
     * Created once in initVars, and every request on this screen goes through it, so initVars must
     * run before any request method.
     */
    lateinit var lotteryApi: LotteryApi

    /**
     * Filled by checkBalance from the server, then changed in place by buyTicket and
     * restoreBalance, which both send the whole object back.
     */
    lateinit var user: User
    /**
     * Today's ticket from getLottery. Its price drives both the balance check and the deduction,
     * and the buy button is wired only after this is set.
     */
    lateinit var ticket: Ticket
    /**
     * Nullable so onDestroy can release it even if no banner was created.
     */
    private var adView: AdView? = null

    /**
     * Assigned only when a notice has both an image and a link, and the notice card is made
     * visible only after that.
     */
    private lateinit var notice: Notice

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        init()
    }

    /**
     * Releases the banner before the activity is torn down.
     */
    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    private fun init() {
        initVars()

        adView = initBannerAd(R.id.mainBannerAdContainer)

        // The three requests run in parallel and their callbacks may arrive in any order, which is
        // workable because each touches only its own views.
        getNotice()
        getPlayerCount()
        getLottery()

        initOnClick()
    }

    private fun initVars() {
        dialog = newDialog()
        lotteryApi = retrofit().create(LotteryApi::class.java)
        auth = FirebaseAuth.getInstance()
    }


    /**
     * Loads an optional notice banner. An HTTP error, a null body, a blank field, a thrown
     * exception or a network failure all leave the card hidden without any message.
     */
    private fun getNotice() {

        lotteryApi.getNotice().enqueue(object : Callback<Notice> {
            override fun onResponse(call: Call<Notice>, response: Response<Notice>) {

                try {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) {
                            // Both fields are required: the image fills the banner, and the url is
                            // what a click on the card opens.
                            if (body.imgUrl.isNotBlank() && body.url.isNotBlank()) {
                                notice = body

                                // show notice banner
                                findViewById<MaterialCardView>(R.id.mainNoticeTxtContainer)
                                    .visibility = View.VISIBLE

                                // init banner
                                val imageView = findViewById<AppCompatImageView>(R.id.mainNoticeImgView)

                                // init imageloader
                                val imageLoader = Coil.imageLoader(imageView.context)

                                // show image
                                val request = ImageRequest.Builder(imageView.context)
                                    .data(body.imgUrl)
                                    .target(imageView)
                                    .build()

                                // Coil loads the image asynchronously and sets it on imageView
                                // when it is ready.
                                imageLoader.enqueue(request)

                            }
                        }
                    }
                } catch (ex: Exception) {

                }

            }

            override fun onFailure(call: Call<Notice>, t: Throwable) {}
        })

    }

    /**
     * Shows today's participant count, keyed by getNumericToday. On any failure the label is left
     * untouched.
     */
    private fun getPlayerCount() {

        lotteryApi.getPlayerCount(getNumericToday()).enqueue(object : Callback<PlayerCount> {
            override fun onResponse(call: Call<PlayerCount>, response: Response<PlayerCount>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        findViewById<AppCompatTextView>(R.id.mainTicketParticipantCount)
                            .text = "${body.count.toString().toBangla()} জন"
                    }
                }
            }

            override fun onFailure(call: Call<PlayerCount>, t: Throwable) {}
        })

    }

    /**
     * Fetches today's ticket. Only a successful, non-null body sets ticket, shows its price and
     * moves on to checkBuyStatus.
     */
    private fun getLottery() {

        lotteryApi.getLottery(getNumericToday()).enqueue(object : Callback<Ticket> {
            override fun onResponse(call: Call<Ticket>, response: Response<Ticket>) {
                // Dismissed whatever the response is.
                dialog.dismiss()

                try {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) {
                            ticket = body

                            findViewById<AppCompatTextView>(R.id.mainTicketPrice)
                                .text = "মাত্র ${body.price.toString().toBangla()} টাকা"

                            // Called here rather than from init, so the buy button never acts
                            // before ticket holds a price.
                            checkBuyStatus()
                        }
                    }
                } catch (ex: Exception) {
                    // Exceptions thrown while filling the views end here with a message.
                    showMsg("Failed To Get Lottery")
                }

            }

            override fun onFailure(call: Call<Ticket>, t: Throwable) {
                showMsg("Failed To Get Lottery")
            }
        })
    }

    /**
     * Looks up the signed-in user's player entry for today. A current user is required, because
     * the uid is forced non-null.
     */
    fun checkBuyStatus() {
        lotteryApi.getPlayer(auth.currentUser!!.uid, getNumericToday())
            .enqueue(object : Callback<Player> {
                override fun onResponse(call: Call<Player>, response: Response<Player>) {

                    // The button is shown on any response, including an unsuccessful one.
                    findViewById<MaterialCardView>(R.id.mainBuyTicketBtn).visibility = View.VISIBLE

                    val body = response.body()

                    // A body means the user has already bought today, so the button opens their
                    // tickets instead of selling more.
                    if (body != null) {
                        findViewById<AppCompatTextView>(R.id.mainBuyTicketBtnTxt)
                            .text = "আপনার টিকেট দেখুন"

                        findViewById<MaterialCardView>(R.id.mainBuyTicketBtn).onClick {
                            launch(GameActivity::class.java)
                        }

                    } else {

                        // With no body, the button opens the purchase dialog.
                        findViewById<MaterialCardView>(R.id.mainBuyTicketBtn).onClick {
                            showBuyTicketDialog()
                        }

                    }
                }

                override fun onFailure(call: Call<Player>, t: Throwable) {
                    dialog.dismiss()
                    showMsg("Failed To Buy Ticket")
                }
            })
    }

    /**
     * Wires the fixed navigation clicks; the buy button is wired separately in checkBuyStatus.
     */
    private fun initOnClick() {

        // open notice link
        findViewById<MaterialCardView>(R.id.mainNoticeTxtContainer).onClick {
            // Reads notice, which getNotice assigns before making this card visible.
            open(notice.url)
        }

        // go to wallet
        findViewById<LinearLayout>(R.id.mainWalletBtn)
            .onClick {
                launch(WalletActivity::class.java)
            }

        // go to game
        findViewById<LinearLayout>(R.id.mainGameBtn)
            .onClick {
                launch(GameActivity::class.java)
            }

    }

    /**
     * Asks how many tickets to buy. The inflated view has no parent, which is why the lint warning
     * is suppressed.
     */
    @SuppressLint("InflateParams")
    internal fun showBuyTicketDialog() {

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Buy Tickets")

        val v = layoutInflater.inflate(R.layout.layout_item_buy_ticket, null, false)
        builder.setView(v)

        val etTotalTicketInput = v.findViewById<AppCompatEditText>(R.id.liInputTotalTicketInput)

        builder.setPositiveButton("BUY") { _, _ ->

            if (etTotalTicketInput.text != null && etTotalTicketInput.text!!.isNotBlank()) {

                // The trimmed text must parse as an Int. For example, " 3 " gives 3, while "3a" or
                // a value beyond Int range gives null.
                val ticketCount = etTotalTicketInput.text.toString().trim().toIntOrNull()
                // Zero and negative counts are rejected, so checkBalance and buyTicket always
                // receive at least one ticket.
                if (ticketCount != null && ticketCount > 0) {
                    checkBalance(ticketCount)
                } else {
                    showMsg("Enter Valid Ticket Number")
                }

            } else {
                showMsg("Enter Valid Ticket Number")
            }
        }
        builder.setNegativeButton("CANCEL", null)
        builder.show()

    }

    /**
     * Fetches the current user from the server rather than relying on the user field, then either
     * continues to buyTicket or offers a recharge.
     */
    private fun checkBalance(totalTickets: Int) {
        // The HUD stays up into buyTicket, and every branch that ends here dismisses it.
        dialog.show()

        lotteryApi.getUser(auth.currentUser!!.uid).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {

                if (response.isSuccessful) {

                    if (response.body() != null) {

                        user = response.body()!!

                        // Multiplying as Long keeps large counts from overflowing Int. For
                        // example, 3 tickets at price 20 need a balance of at least 60.
                        if (user.balance >= totalTickets.toLong() * ticket.price) {

                            buyTicket(totalTickets)

                        } else {
                            // When the balance is too low, the HUD is dismissed before the
                            // recharge prompt appears.
                            dialog.dismiss()

                            AlertDialog.Builder(this@MainActivity)
                                .setMessage("You do not have enough balance in your account. Please add balance to your account and try again.")
                                .setPositiveButton("RECHARGE") { _, _ ->
                                    launch(AddMoneyActivity::class.java)
                                }
                                .setNegativeButton("CANCEL", null)
                                .show()

                        }

                    } else {
                        dialog.dismiss()
                        showMsg("Failed To Buy Ticket")
                    }

                } else {
                    dialog.dismiss()
                    showMsg("Failed To Buy Ticket")
                }

            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                dialog.dismiss()
                showMsg("Failed To Buy Ticket")
            }
        })

    }

    /**
     * Builds the ticket list, then runs a four-step request chain: save the lowered balance, add
     * the player entry, read today's count, and write it back incremented. Each step starts only
     * if the previous one succeeded.
     */
    internal fun buyTicket(totalTickets: Int) {

        // make player ticket list
        val sb = StringBuilder()
        for (i in 0 until totalTickets) {

            sb.append(generateTicketNumber())

            // Commas go only between numbers, so 3 tickets give a string shaped like a,b,c with no
            // trailing comma.
            if (i != totalTickets - 1) sb.append(",")

            // The requests start only on the last iteration, once the list is complete. A
            // totalTickets of zero would start nothing.
            if (i == totalTickets - 1) {

                val player = Player()
                player.playerId = user.userId
                player.playerName = user.name

                player.tickets = sb.toString()
                // Just below, the balance is lowered locally before the update because updateUser
                // sends the whole user object. For example, 3 tickets at price 20 take 60 off.
                player.date = getNumericToday()

                // update player balance
                user.balance -= totalTickets * ticket.price

                // updating player balance
                lotteryApi.updateUser(auth.currentUser!!.uid, user)
                    .enqueue(object : Callback<User> {
                        override fun onResponse(call: Call<User>, response: Response<User>) {

                            // The player entry is added only after the deduction has been saved.
                            if (response.isSuccessful) {

                                // update player entry
                                lotteryApi.addPlayer(player).enqueue(object : Callback<Player> {
                                    override fun onResponse(call: Call<Player>, response: Response<Player>) {

                                        // Once the entry is saved the purchase is recorded, and
                                        // the remaining steps only update the shared count.
                                        if (response.isSuccessful) {

                                            // increase player count
                                            lotteryApi.getPlayerCount(getNumericToday()).enqueue(object : Callback<PlayerCount> {
                                                override fun onResponse(call: Call<PlayerCount>, response: Response<PlayerCount>) {

                                                    if (response.isSuccessful) {

                                                        if (response.body() != null) {

                                                            // Adds one per purchase, not per ticket, so buying 5
                                                            // tickets still adds one participant.
                                                            response.body()!!.count += 1

                                                            val playerCount = response.body()!!
                                                            // Written back under the same date it was read with.
                                                            lotteryApi.updatePlayerCount(playerCount.date, playerCount)
                                                                .enqueue(object : Callback<PlayerCount> {
                                                                    override fun onResponse(
                                                                        call: Call<PlayerCount>,
                                                                        response: Response<PlayerCount>
                                                                    ) {
                                                                        // This is the last step of the chain, so the HUD is
                                                                        // dismissed on both outcomes.
                                                                        dialog.dismiss()

                                                                        if (response.isSuccessful) {

                                                                            // Shows the count incremented locally, not a value
                                                                            // read back from the server.
                                                                            findViewById<AppCompatTextView>(R.id.mainTicketParticipantCount)
                                                                                .text = "${playerCount.count.toString().toBangla()} জন"

                                                                            AlertDialog.Builder(this@MainActivity)
                                                                                .setMessage("You have bought the tickets successfully. You can check your tickets by going to the Game screen")
                                                                                .setPositiveButton("OK", null)
                                                                                .show()

                                                                        } else {
                                                                            showMsg("Failed To Buy Ticket")
                                                                        }
                                                                    }

                                                                    override fun onFailure(call: Call<PlayerCount>, t: Throwable) {
                                                                        dialog.dismiss()
                                                                        showMsg("Failed To Buy Ticket")
                                                                    }
                                                                })


                                                        } else {
                                                            dialog.dismiss()
                                                            showMsg("Failed To Buy Ticket")
                                                        }
                                                    } else {
                                                        dialog.dismiss()
                                                        showMsg("Failed To Buy Ticket")
                                                    }

                                                }

                                                override fun onFailure(call: Call<PlayerCount>, t: Throwable) {
                                                    dialog.dismiss()
                                                    showMsg("Failed To Buy Ticket")
                                                }
                                            })

                                        } else {
                                            // The entry was not saved, so the deducted price is
                                            // given back before the error is shown.
                                            restoreBalance(totalTickets)
                                            dialog.dismiss()
                                            showMsg("Failed To Buy Ticket")
                                        }
                                    }

                                    override fun onFailure(call: Call<Player>, t: Throwable) {
                                        restoreBalance(totalTickets)
                                        dialog.dismiss()
                                        showMsg("Failed To Buy Ticket")
                                    }
                                })

                            } else {
                                dialog.dismiss()
                                showMsg("Failed To Buy Ticket")
                            }

                        }

                        override fun onFailure(call: Call<User>, t: Throwable) {
                            dialog.dismiss()
                            showMsg("Failed To Buy Ticket")
                        }
                    })

            }
        }

    }

    // Gives back the price of tickets whose player entry was not recorded.
    private fun restoreBalance(totalTickets: Int) {
        // Mirrors the deduction in buyTicket, using the same count and price; the outcome of the
        // update is not checked.
        user.balance += totalTickets * ticket.price
        lotteryApi.updateUser(auth.currentUser!!.uid, user).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {}
            override fun onFailure(call: Call<User>, t: Throwable) {}
        })
    }

}
