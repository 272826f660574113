/*
 * Shows the signed-in user the result of today's lottery. At start it reads an intent flag, then
 * fetches the winner list for the value from getNumericToday through LotteryApi, and stores each
 * winner's id, name and amount by position. After the last list item is handled, calculateResult
 * compares the three stored ids with the user's uid, fills the status, helper and row views, and
 * picks the winner or the sad animation. An empty list or any failed request shows a blocking
 * dialog whose OK button finishes the activity. The fromNotification flag decides where back and
 * the toolbar home button lead.
 */
package com.milevo.lucktbd.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.milevo.lucktbd.R
import com.milevo.lucktbd.api.LotteryApi
import com.milevo.lucktbd.api.retrofit
import com.milevo.lucktbd.models.Winner
import com.milevo.lucktbd.utils.getNumericToday
import com.milevo.lucktbd.utils.launch
import com.milevo.lucktbd.utils.setupToolbar
import com.milevo.lucktbd.utils.toBangla
import kotlinx.android.synthetic.main.activity_draw_lottery.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps one day's result in plain fields. All work runs from onCreate through init to a single
 * asynchronous request, whose callback fills the views.
 */
class DrawLotteryActivity : AppCompatActivity() {
    /**
     * True only when the launching intent carried the extra "fromNotification" with the exact
     * value "y"; onBackPressed reads it.
     */
    private var fromNotification: Boolean = false

    private lateinit var auth: FirebaseAuth
    private lateinit var lotteryApi: LotteryApi

    /**
     * Uid of the signed-in user, set in init before the request is sent; calculateResult compares
     * each winner id against it.
     */
    private lateinit var myId: String

    /**
     * The nine winner fields are written only by the position 1, 2 and 3 branches in getWinners
     * and read by calculateResult. A later list item with the same position overwrites an earlier
     * one, and each prize stays 0 until it is assigned.
     */
    private lateinit var firstWinnerId: String
    private lateinit var firstWinnerName: String
    private var firstWinnerPrize: Int = 0

    private lateinit var secondWinnerId: String
    private lateinit var secondWinnerName: String
    private var secondWinnerPrize: Int = 0

    private lateinit var thirdWinnerId: String
    private lateinit var thirdWinnerName: String
    private var thirdWinnerPrize: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_draw_lottery)
        setupToolbar("Draw Lottery")
        init()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar home button reuses onBackPressed, so it follows the same
                // notification-dependent path; the call then still falls through to super and
                // returns its result.
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // When opened from a notification, finishAffinity finishes this activity and those below
        // it in the task with the same affinity, and MainActivity is then passed to launch;
        // otherwise back behaves as usual.
        if (fromNotification) {
            this.finishAffinity()
            this.launch(MainActivity::class.java)
        } else super.onBackPressed()
    }

    private fun init() {
        // A missing extra (null) or any value other than "y" leaves fromNotification false.
        val extra = intent.getStringExtra("fromNotification")
        if (extra != null) {
            if (extra == "y") {
                fromNotification = true
            }
        }

        auth = FirebaseAuth.getInstance()
        lotteryApi = retrofit().create(LotteryApi::class.java)

        // The !! throws if no user is signed in, so this screen needs an authenticated session.
        // myId is assigned before getWinners is called, so it is set by the time the callback
        // compares ids.
        myId = auth.currentUser!!.uid

        getWinners()
    }

    private fun getWinners() {
        // enqueue sends the request asynchronously; no result or dialog appears until one of the
        // two callbacks below runs.
        lotteryApi.getWinners(getNumericToday()).enqueue(object : Callback<List<Winner>> {
            override fun onResponse(call: Call<List<Winner>>, response: Response<List<Winner>>) {
                // Three outcomes: a non-empty body is stored into the fields, an empty list means
                // no result has been declared yet, and an unsuccessful status or a null body both
                // end in showFailedDialog.
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        if (response.body()!!.size > 0) {
                            val winners = response.body()!!
                            var i = 0
                            while (i < winners.size) {
                                val winner = winners[i]
                                // Items are routed by position, so their order in the list does
                                // not matter; an item with any other position is skipped.
                                if (winner.position == 1) {
                                    firstWinnerId = winner.winnerId
                                    firstWinnerName = winner.name
                                    firstWinnerPrize = winner.amount
                                } else if (winner.position == 2) {
                                    secondWinnerId = winner.winnerId
                                    secondWinnerName = winner.name
                                    secondWinnerPrize = winner.amount
                                } else if (winner.position == 3) {
                                    thirdWinnerId = winner.winnerId
                                    thirdWinnerName = winner.name
                                    thirdWinnerPrize = winner.amount
                                }

                                // calculateResult runs once, on the last index, after every item
                                // has been stored. For example, with items at positions 2, 1 and
                                // 3, index 0 fills the second fields, index 1 the first, and index
                                // 2 the third and then calls calculateResult. It reads all three
                                // ids, so positions 1, 2 and 3 must each have appeared.
                                if (i == winners.size - 1) calculateResult()
                                i++
                            }
                        } else {
                            val builder = AlertDialog.Builder(this@DrawLotteryActivity)
                            builder.setTitle("Not Drawn Yet")
                            builder.setMessage(
                                "Lottery result has not been declared " +
                                        "yet. Please come back later to check."
                            )
                            // With setCancelable(false) and setCanceledOnTouchOutside(false), only
                            // OK closes this dialog, and OK finishes the activity.
                            builder.setCancelable(false)
                            builder.setPositiveButton(
                                "OK"
                            ) { _, _ -> finish() }
                            val dialog = builder.create()
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.show()
                        }
                    } else showFailedDialog()
                } else showFailedDialog()
            }

            // Network and conversion errors arrive here and get the same dialog as an unsuccessful
            // response.
            override fun onFailure(call: Call<List<Winner>>, t: Throwable) {
                showFailedDialog()
            }

        })
    }

    private fun calculateResult() {
        // The eight branches cover every combination of the three id matches, so exactly one runs.
        // Each matched position shows আপনি in its row in place of the winner name, and the status
        // text changes with the number of positions matched. Only the branch with no match plays
        // anim_sad.
        when {
            firstWinnerId == myId && secondWinnerId == myId && thirdWinnerId == myId -> {
                drawLotteryAnimView2.setAnimation(R.raw.anim_winner)
                drawLotteryAnimView2.playAnimation()
                drawLotteryAnimView2.visibility = View.VISIBLE

                drawLotteryStatusView.text = "অভিনন্দন আপনি সবগুলো লটারী জিতেছেন"
                drawLotteryStatusView.visibility = View.VISIBLE

                drawLotteryHelperView.text = "বিজয়ী তালিকা"
                drawLotteryHelperView.visibility = View.VISIBLE

                // Each row string, with its interpolated name and prize, is passed through
                // toBangla before it is shown.
                drawLotteryR1View.text =
                    "১. আপনি ($firstWinnerPrize টাকা)".toBangla()
                drawLotteryR2View.text =
                    "২. আপনি ($secondWinnerPrize টাকা)".toBangla()
                drawLotteryR3View.text =
                    "৩. আপনি ($thirdWinnerPrize টাকা)".toBangla()

                drawLotteryR1View.visibility = View.VISIBLE
                drawLotteryR2View.visibility = View.VISIBLE
                drawLotteryR3View.visibility = View.VISIBLE
            }
            // For example, if myId equals the second and third ids but not the first, this branch
            // runs: row 1 shows firstWinnerName, and rows 2 and 3 show আপনি with their prizes.
            firstWinnerId != myId && secondWinnerId == myId && thirdWinnerId == myId -> {
                drawLotteryAnimView2.setAnimation(R.raw.anim_winner)
                drawLotteryAnimView2.playAnimation()
                drawLotteryAnimView2.visibility = View.VISIBLE

                drawLotteryStatusView.text = "অভিনন্দন আপনি দুটো লটারী জিতেছেন"
                drawLotteryStatusView.visibility = View.VISIBLE

                drawLotteryHelperView.text = "বিজয়ী তালিকা"
                drawLotteryHelperView.visibility = View.VISIBLE

                drawLotteryR1View.text =
                    ("১. $firstWinnerName ($firstWinnerPrize টাকা)").toBangla()
                drawLotteryR2View.text =
                    "২. আপনি ($secondWinnerPrize টাকা)".toBangla()
                drawLotteryR3View.text =
                    "৩. আপনি ($thirdWinnerPrize টাকা)".toBangla()

                drawLotteryR1View.visibility = View.VISIBLE
                drawLotteryR2View.visibility = View.VISIBLE
                drawLotteryR3View.visibility = View.VISIBLE
            }
            firstWinnerId == myId && secondWinnerId == myId && thirdWinnerId != myId -> {
                drawLotteryAnimView2.setAnimation(R.raw.anim_winner)
                drawLotteryAnimView2.playAnimation()
                drawLotteryAnimView2.visibility = View.VISIBLE

                drawLotteryStatusView.text = "অভিনন্দন আপনি দুটো লটারী জিতেছেন"
                drawLotteryStatusView.visibility = View.VISIBLE

                drawLotteryHelperView.text = "বিজয়ী তালিকা"
                drawLotteryHelperView.visibility = View.VISIBLE

                drawLotteryR1View.text =
                    "১. আপনি ($firstWinnerPrize টাকা)".toBangla()
                drawLotteryR2View.text =
                    "২. আপনি ($secondWinnerPrize টাকা)".toBangla()
                drawLotteryR3View.text =
                    ("৩. $thirdWinnerName ($thirdWinnerPrize টাকা)").toBangla()

                drawLotteryR1View.visibility = View.VISIBLE
                drawLotteryR2View.visibility = View.VISIBLE
                drawLotteryR3View.visibility = View.VISIBLE
            }
            firstWinnerId == myId && secondWinnerId != myId && thirdWinnerId == myId -> {
                drawLotteryAnimView2.setAnimation(R.raw.anim_winner)
                drawLotteryAnimView2.playAnimation()
                drawLotteryAnimView2.visibility = View.VISIBLE

                drawLotteryStatusView.text = "অভিনন্দন আপনি দুটো লটারী জিতেছেন"
                drawLotteryStatusView.visibility = View.VISIBLE

                drawLotteryHelperView.text = "বিজয়ী তালিকা"
                drawLotteryHelperView.visibility = View.VISIBLE

                drawLotteryR1View.text =
                    "১. আপনি ($firstWinnerPrize টাকা)".toBangla()
                drawLotteryR2View.text =
                    ("২. $secondWinnerName ($secondWinnerPrize টাকা)").toBangla()
                drawLotteryR3View.text =
                    "৩. আপনি ($thirdWinnerPrize টাকা)".toBangla()

                drawLotteryR1View.visibility = View.VISIBLE
                drawLotteryR2View.visibility = View.VISIBLE
                drawLotteryR3View.visibility = View.VISIBLE
            }
            firstWinnerId == myId && secondWinnerId != myId && thirdWinnerId != myId -> {
                drawLotteryAnimView2.setAnimation(R.raw.anim_winner)
                drawLotteryAnimView2.playAnimation()
                drawLotteryAnimView2.visibility = View.VISIBLE

                drawLotteryStatusView.text = "অভিনন্দন আপনি একটি লটারী জিতেছেন"
                drawLotteryStatusView.visibility = View.VISIBLE

                drawLotteryHelperView.text = "বিজয়ী তালিকা"
                drawLotteryHelperView.visibility = View.VISIBLE

                drawLotteryR1View.text =
                    "১. আপনি ($firstWinnerPrize টাকা)".toBangla()
                drawLotteryR2View.text =
                    ("২. $secondWinnerName ($secondWinnerPrize টাকা)").toBangla()
                drawLotteryR3View.text =
                    ("৩. $thirdWinnerName ($thirdWinnerPrize টাকা)").toBangla()

                drawLotteryR1View.visibility = View.VISIBLE
                drawLotteryR2View.visibility = View.VISIBLE
                drawLotteryR3View.visibility = View.VISIBLE
            }
            firstWinnerId != myId && secondWinnerId == myId && thirdWinnerId != myId -> {
                drawLotteryAnimView2.setAnimation(R.raw.anim_winner)
                drawLotteryAnimView2.playAnimation()

                drawLotteryStatusView.text = "অভিনন্দন আপনি একটি লটারী জিতেছেন"
                drawLotteryAnimView2.visibility = View.VISIBLE
                drawLotteryStatusView.visibility = View.VISIBLE

                drawLotteryHelperView.text = "বিজয়ী তালিকা"
                drawLotteryHelperView.visibility = View.VISIBLE

                drawLotteryR1View.text =
                    ("১. $firstWinnerName ($firstWinnerPrize টাকা)").toBangla()
                drawLotteryR2View.text =
                    "২. আপনি ($secondWinnerPrize টাকা)".toBangla()
                drawLotteryR3View.text =
                    ("৩. $thirdWinnerName ($thirdWinnerPrize টাকা)").toBangla()

                drawLotteryR1View.visibility = View.VISIBLE
                drawLotteryR2View.visibility = View.VISIBLE
                drawLotteryR3View.visibility = View.VISIBLE
            }
            firstWinnerId != myId && secondWinnerId != myId && thirdWinnerId == myId -> {
                drawLotteryAnimView2.setAnimation(R.raw.anim_winner)
                drawLotteryAnimView2.playAnimation()
                drawLotteryAnimView2.visibility = View.VISIBLE

                drawLotteryStatusView.text = "অভিনন্দন আপনি একটি লটারী জিতেছেন"
                drawLotteryStatusView.visibility = View.VISIBLE

                drawLotteryHelperView.text = "বিজয়ী তালিকা"
                drawLotteryHelperView.visibility = View.VISIBLE

                drawLotteryR1View.text =
                    ("১. $firstWinnerName ($firstWinnerPrize টাকা)").toBangla()
                drawLotteryR2View.text =
                    ("২. $secondWinnerName ($secondWinnerPrize টাকা)").toBangla()
                drawLotteryR3View.text =
                    "৩. আপনি ($thirdWinnerPrize টাকা)".toBangla()

                drawLotteryR1View.visibility = View.VISIBLE
                drawLotteryR2View.visibility = View.VISIBLE
                drawLotteryR3View.visibility = View.VISIBLE
            }
            // No id matches, so all three rows show the winners' names next to the sad animation
            // and its status text.
            firstWinnerId != myId && secondWinnerId != myId && thirdWinnerId != myId -> {
                drawLotteryAnimView2.setAnimation(R.raw.anim_sad)
                drawLotteryAnimView2.playAnimation()
                drawLotteryAnimView2.visibility = View.VISIBLE

                drawLotteryStatusView.text = "দুঃখিত আপনি কোনো লটারী জিতেন নি"
                drawLotteryStatusView.visibility = View.VISIBLE

                drawLotteryHelperView.text = "বিজয়ী তালিকা"
                drawLotteryHelperView.visibility = View.VISIBLE

                drawLotteryR1View.text =
                    "১. $firstWinnerName ($firstWinnerPrize টাকা)".toBangla()
                drawLotteryR2View.text =
                    "২. $secondWinnerName ($secondWinnerPrize টাকা)".toBangla()
                drawLotteryR3View.text =
                    "৩. $thirdWinnerName ($thirdWinnerPrize টাকা)".toBangla()

                drawLotteryR1View.visibility = View.VISIBLE
                drawLotteryR2View.visibility = View.VISIBLE
                drawLotteryR3View.visibility = View.VISIBLE
            }
        }

        // These steps run after whichever branch matched: the first animation view is stopped and
        // removed from the layout, and the holder containing the result views is shown.
        drawLotteryAnimView1.cancelAnimation()
        drawLotteryAnimView1.visibility = View.GONE

        drawLotteryInfoHolder.visibility = View.VISIBLE
    }

    /**
     * Used by every failure path in getWinners. Back and outside touches cannot dismiss this
     * dialog, so OK, which finishes the activity, is the only way out.
     */
    private fun showFailedDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Unsuccessful")
        builder.setMessage("Failed To Get Lottery Information")
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { _, _ -> finish() }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}
