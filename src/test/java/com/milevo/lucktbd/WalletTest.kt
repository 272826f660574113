/*
 * Exercises the wallet, add-money and withdraw screens against a backend seeded with the single
 * user u1. The form tests press send repeatedly, filling one field after each toast, so every
 * validation message is checked in the order the screen checks its fields. Results are read back
 * from server.addMoneyRequests, server.withdrawals and the user's balance. refused and stop() make
 * the backend fail, to show that the screens stay open or close on errors.
 * walletShowsTheBalanceRefreshesAndOpensScreens also edits the seeded user in place and triggers a
 * refresh to show that the balance is read again.
 */
package com.milevo.lucktbd

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.ads.NativeAdLayout
import com.milevo.lucktbd.activities.AddMoneyActivity
import com.milevo.lucktbd.activities.WalletActivity
import com.milevo.lucktbd.activities.WithdrawActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class WalletTest : LotteryTest() {
    /**
     * Seeds u1 with the given balance, 300 by default, and signs in as u1.
     */
    private fun signedIn(balance: Int = 300) {
        startBackend("""{"users": [{"userId": "u1", "name": "Rahim", "email": "r@example.com", "balance": $balance}]}""")
        signIn("u1")
    }

    @Test
    fun walletShowsTheBalanceRefreshesAndOpensScreens() {
        signedIn(1250)
        val activity = start(WalletActivity::class.java)
        waitFor { activity.text(R.id.walletCurrentBalance) == "১২৫০ টাকা" }
        // Editing the seeded JSON object changes what the backend returns on its next request.
        server.users.single().addProperty("balance", 90)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.walletSrl)
        // The refresh listener sits in the private field mListener and is read by reflection, so a
        // refresh can be triggered as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { activity.text(R.id.walletCurrentBalance) == "৯০ টাকা" }

        val ad = activity.findViewById<NativeAdLayout>(R.id.walletNativeAdContainer)
        // The native ad is delivered from a message posted to the main looper, so the test waits
        // for the layout to gain its one child.
        waitFor { ad.childCount == 1 }
        // The title view comes from the inflated native ad layout and holds the ad's advertiser
        // name.
        assertEquals("Placeholder Advertiser", ad.findViewById<TextView>(R.id.native_ad_title).text.toString())
        assertEquals(View.VISIBLE, ad.findViewById<View>(R.id.native_ad_call_to_action).visibility)
        for ((card, screen) in listOf(R.id.walletAddMoney to AddMoneyActivity::class.java, R.id.walletWithdrawMoney to WithdrawActivity::class.java)) {
            activity.findViewById<View>(card).performClick()
            assertEquals(screen.name, activity.waitForNextScreen())
        }
    }

    @Test
    fun walletClosesWhenTheBalanceCannotBeRead() {
        startBackend()
        signIn("unknown")
        val unknown = start(WalletActivity::class.java)
        // A signed-in uid with no user record gives this toast and closes the screen; with the
        // server stopped, a different toast shows and the screen also closes.
        waitForToast("Couldn't Check Balance 2")
        assertTrue(unknown.isFinishing)
        server.stop()
        val offline = start(WalletActivity::class.java)
        waitForToast("Unknown Error")
        assertTrue(offline.isFinishing)
    }

    private fun fill(activity: android.app.Activity, vararg inputs: Pair<Int, String>) =
        inputs.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    @Test
    fun addMoneyChecksEachFieldThenSendsTheRequest() {
        signedIn()
        val activity = start(AddMoneyActivity::class.java)
        val send = activity.findViewById<View>(R.id.addMoneySendRequestBtn)
        // Each round clicks first and fills afterwards, so each message belongs to the state
        // before the fill. "0171" brings "Enter Correct Mobile Number" on the next click, and
        // "99999999999" brings "Enter Correct Amount".
        for ((input, message) in listOf(
            (R.id.addMoneyMobileNumberInput to "0171") to "Enter Mobile Number",
            (R.id.addMoneyMobileNumberInput to "01712345678") to "Enter Correct Mobile Number",
            (R.id.addMoneyAmountInput to "99999999999") to "Enter Amount",
            (R.id.addMoneyAmountInput to "500") to "Enter Correct Amount",
            (R.id.addMoneyTrxIdInput to "TRX42") to "Enter Transaction Id"
        )) {
            send.performClick()
            // The latest toast is read without waiting, so these validation toasts must appear
            // during the click.
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            fill(activity, input)
        }
        // The request date must be a millisecond timestamp between before and the moment of the
        // check.
        val before = System.currentTimeMillis()
        send.performClick()
        waitForToast("Requested For Add Money Successfully")
        assertTrue(activity.isFinishing)
        val request = server.addMoneyRequests.single()
        assertEquals("u1", request["userId"].asString)
        assertEquals("01712345678", request["number"].asString)
        assertEquals(500, request["amount"].asInt)
        assertEquals("TRX42", request["trxId"].asString)
        assertTrue(request["date"].asLong in before..System.currentTimeMillis())
    }

    @Test
    fun addMoneyFailureKeepsTheScreen() {
        signedIn()
        val activity = start(AddMoneyActivity::class.java)
        fill(activity, R.id.addMoneyMobileNumberInput to "01712345678", R.id.addMoneyAmountInput to "500", R.id.addMoneyTrxIdInput to "T")
        // The server stops after all fields hold valid values, so only the request itself can
        // fail.
        server.stop()
        activity.findViewById<View>(R.id.addMoneySendRequestBtn).performClick()
        waitForToast("Failed To Request For Add Money")
        // The screen stays open so the request can be sent again.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withdrawTakesAValidAmountFromTheBalance() {
        signedIn(300)
        val activity = start(WithdrawActivity::class.java)
        val send = activity.findViewById<View>(R.id.withdrawSendRequestBtn)
        send.performClick()
        assertEquals("Enter Your bKash Mobile Number", ShadowToast.getTextOfLatestToast())
        fill(activity, R.id.withdrawBkashNumberInput to "01812345678")
        send.performClick()
        assertEquals("Enter Your Withdrawal Amount", ShadowToast.getTextOfLatestToast())
        // Zero, one more than the balance of 300, and a number beyond the Int range all give the
        // same toast; reset makes each round wait for its own toast.
        for (amount in listOf("0", "301", "99999999999")) {
            ShadowToast.reset()
            fill(activity, R.id.withdrawAmountInput to amount)
            send.performClick()
            waitForToast("Invalid Withdrawal Amount")
        }
        // Rejected amounts leave the balance untouched.
        assertEquals(300, server.users.single()["balance"].asInt)
        fill(activity, R.id.withdrawAmountInput to "120")
        // With withdraw_money.php refused, the balance settles back at 300 and the screen stays
        // open.
        server.refused += "withdraw_money.php"
        send.performClick()
        waitForToast("Failed To Send Money Withdrawal Request")
        waitFor { server.users.single()["balance"].asInt == 300 }
        assertFalse(activity.isFinishing)
        server.refused.clear()
        send.performClick()
        waitForToast("Money Withdrawal Request Sent Successfully")
        assertTrue(activity.isFinishing)
        // No dialog is left showing after success.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // 300 minus 120 leaves 180.
        assertEquals(180, server.users.single()["balance"].asInt)
        val withdrawal = server.withdrawals.single()
        assertEquals("u1", withdrawal["userId"].asString)
        assertEquals("01812345678", withdrawal["phone"].asString)
        assertEquals(120, withdrawal["amount"].asInt)
    }
}
