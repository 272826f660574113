/*
 * Collects a bKash number and a whole-number amount, then turns them into a withdrawal request
 * through a chain of asynchronous LotteryApi calls. onCreate runs init, which sets up the progress
 * dialog, the FirebaseAuth handle and the API client before the send button's click handler can
 * call withdraw. withdraw fetches the current user, checks the amount against the balance, writes
 * the lowered balance, and posts the Withdraw record only once that write succeeds. restoreBalance
 * writes the old balance back when posting fails. The dialog is shown once at the start and
 * dismissed on every ending branch.
 */
package com.milevo.lucktbd.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.AdView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.kaopiz.kprogresshud.KProgressHUD
import com.milevo.lucktbd.R
import com.milevo.lucktbd.api.LotteryApi
import com.milevo.lucktbd.api.retrofit
import com.milevo.lucktbd.models.User
import com.milevo.lucktbd.models.Withdraw
import com.milevo.lucktbd.utils.initBannerAd
import com.milevo.lucktbd.utils.newDialog
import com.milevo.lucktbd.utils.onClick
import com.milevo.lucktbd.utils.setupToolbar
import com.milevo.lucktbd.utils.showMsg
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WithdrawActivity : AppCompatActivity() {

    private lateinit var lotteryApi: LotteryApi
    private lateinit var auth: FirebaseAuth
    private lateinit var dialog: KProgressHUD
    /**
     * Stays null until init assigns the banner, so onDestroy can release it only when one was set
     * up.
     */
    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        setupToolbar("Withdraw")
        init()
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the back button, and the item still goes on to the
        // superclass, whose result is returned.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    private fun init() {
        // initVars runs before the click handler is registered, so dialog, auth and lotteryApi are
        // all set before any click can reach withdraw, which reads all three.
        initVars()
        initOnClick()
        adView = initBannerAd(R.id.withdrawBannerAdContainer)
    }

    private fun initVars() {
        dialog = newDialog()
        auth = FirebaseAuth.getInstance()
        lotteryApi = retrofit().create(LotteryApi::class.java)
    }

    private fun initOnClick() {
        val button: MaterialButton = findViewById(R.id.withdrawSendRequestBtn)
        button.onClick {
            val number: TextInputEditText = findViewById(R.id.withdrawBkashNumberInput)
            // Only blankness is checked here: empty or whitespace-only text is rejected, and any
            // other text is accepted as the number.
            if (number.text.isNullOrBlank()) {
                showMsg("Enter Your bKash Mobile Number")
                return@onClick
            }
            val amount: TextInputEditText = findViewById(R.id.withdrawAmountInput)
            if (amount.text.isNullOrBlank()) {
                showMsg("Enter Your Withdrawal Amount")
                return@onClick
            }
            // The trimmed amount must parse as an Int: " 500 " passes, while "12.5" or "abc" give
            // null and stop here. Zero and negative values still pass and are rejected later
            // against the balance.
            if (amount.text.toString().trim().toIntOrNull() == null) {
                showMsg("Invalid Withdrawal Amount")
                return@onClick
            }
            // withdraw reads both fields again and calls toInt without a fallback, so it depends
            // on these checks having passed first.
            withdraw()
        }
    }

    // Deducts the amount from the user's balance, then sends the withdrawal request; if that request
    // fails, the amount is put back.
    private fun withdraw() {
        dialog.show()
        val withdraw = Withdraw()
        // The !! requires a signed-in user, and the same uid is used to fetch, update and restore
        // the user.
        withdraw.userId = auth.currentUser!!.uid
        val number: TextInputEditText = findViewById(R.id.withdrawBkashNumberInput)
        withdraw.phone = number.text.toString().trim()
        val amount: TextInputEditText = findViewById(R.id.withdrawAmountInput)
        withdraw.amount = amount.text.toString().trim().toInt()
        // The request's date is the device clock in milliseconds, taken before any network call.
        withdraw.date = System.currentTimeMillis()
        // The balance is read from the server at send time rather than held locally, so the check
        // below uses the value current at that moment.
        lotteryApi.getUser(auth.currentUser!!.uid).enqueue(object : Callback<User> {
            override fun onResponse(
                call: Call<User>,
                response: Response<User>
            ) {
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        val user: User = response.body()!!
                        // The original balance is kept in this local so restoreBalance can later
                        // write back exactly the value read here.
                        val balance = user.balance
                        val requested = withdraw.amount
                        // Example: with a balance of 300, a request of 300 is accepted and leaves
                        // 0, while 301, 0 or -5 end here without any write.
                        if (requested <= 0 || requested > balance) {
                            dialog.dismiss()
                            showMsg("Invalid Withdrawal Amount")
                            return
                        }
                        // The balance is lowered on this user object, and the object is then sent
                        // with updateUser. If that write is not successful, the request is never
                        // posted and no restore is attempted.
                        user.balance = balance - requested
                        lotteryApi.updateUser(auth.currentUser!!.uid, user).enqueue(object : Callback<User> {
                            override fun onResponse(
                                call: Call<User>,
                                response: Response<User>
                            ) {
                                if (response.isSuccessful) {
                                    // The Withdraw record is posted only after the balance write
                                    // succeeded, so a sent request always follows a deduction.
                                    lotteryApi.sendWithdrawMoneyRequest(withdraw)
                                        .enqueue(object : Callback<Withdraw> {
                                            override fun onResponse(
                                                call: Call<Withdraw>,
                                                response: Response<Withdraw>
                                            ) {
                                                if (response.isSuccessful) {
                                                    dialog.dismiss()
                                                    showMsg(
                                                        "Money Withdrawal Request Sent Successfully"
                                                    )
                                                    // Only success closes the screen; every failure
                                                    // branch leaves it open with the inputs intact so
                                                    // the user can try again.
                                                    finish()
                                                } else {
                                                    // The server answered with an error status, so the
                                                    // deducted amount is written back before the message
                                                    // is shown.
                                                    restoreBalance(user, balance)
                                                    dialog.dismiss()
                                                    showMsg(
                                                        "Failed To Send Money Withdrawal Request"
                                                    )
                                                }
                                            }

                                            override fun onFailure(
                                                call: Call<Withdraw>,
                                                t: Throwable
                                            ) {
                                                // A network or conversion failure is treated like an
                                                // error status: the balance is written back the same
                                                // way.
                                                restoreBalance(user, balance)
                                                dialog.dismiss()
                                                showMsg(
                                                    "Failed To Send Money Withdrawal Request"
                                                )
                                            }
                                        })
                                } else {
                                    dialog.dismiss()
                                    showMsg(
                                        "Failed To Send Money Withdrawal Request"
                                    )
                                }
                            }

                            override fun onFailure(call: Call<User>, t: Throwable) {
                                dialog.dismiss()
                                showMsg(
                                    "Failed To Send Money Withdrawal Request"
                                )
                            }
                        })
                    } else {
                        // A successful status with an empty body is handled as a failure, and no
                        // balance has been changed at this point.
                        dialog.dismiss()
                        showMsg("Failed To Send Money Withdrawal Request")
                    }
                } else {
                    dialog.dismiss()
                    showMsg("Failed To Send Money Withdrawal Request")
                }
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                dialog.dismiss()
                showMsg("Failed To Send Money Withdrawal Request")
            }
        })
    }

    /**
     * Sets user.balance back to the value read before the deduction and sends the whole user with
     * updateUser. Both callbacks are empty, so the outcome of this write is not acted on.
     */
    private fun restoreBalance(user: User, balance: Int) {
        user.balance = balance
        lotteryApi.updateUser(auth.currentUser!!.uid, user).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {}
            override fun onFailure(call: Call<User>, t: Throwable) {}
        })
    }
}
