/*
 * Covers the home screen for a seeded user u1 with balance 100 and a lottery of today priced at
 * 20. It checks the counts, the price and the notice shown, the navigation, and the ticket-buying
 * dialog. home splices extra JSON members into the seed, signs in, and waits until the buy button
 * is visible before the test proceeds. buy opens the dialog by its title, types a count and
 * confirms. Tests then read users, players and playerCounts from the backend to see what the
 * purchase changed.
 */
package com.milevo.lucktbd

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.facebook.ads.AdView
import com.milevo.lucktbd.activities.AddMoneyActivity
import com.milevo.lucktbd.activities.GameActivity
import com.milevo.lucktbd.activities.MainActivity
import com.milevo.lucktbd.activities.WalletActivity
import com.milevo.lucktbd.utils.getNumericToday
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainTest : LotteryTest() {
    private val today = getNumericToday()

    /**
     * data must be empty or start with a comma, because it is inserted after the lotteries member
     * inside the same JSON object.
     */
    private fun home(data: String = ""): MainActivity {
        startBackend(
            """{"users": [{"userId": "u1", "name": "Rahim", "email": "r@example.com", "balance": 100}],
            "lotteries": [{"price": 20, "firstPrize": 500, "secondPrize": 200, "thirdPrize": 100, "date": $today}]
            $data}"""
        )
        signIn("u1")
        val activity = start(MainActivity::class.java)
        waitFor { activity.findViewById<View>(R.id.mainBuyTicketBtn).visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun homeShowsTheNoticeTodaysCountAndPriceAndOpensScreens() {
        val activity = home(
            """, "notice": {"imgUrl": "notice.png", "url": "https://example.com/n"},
            "players": [{"playerId": "u1", "playerName": "Rahim", "tickets": "12345678", "date": $today}],
            "playerCounts": [{"count": 12, "date": $today}]"""
        )
        // The seeded count of 12 for today is shown in Bengali digits.
        waitFor { activity.text(R.id.mainTicketParticipantCount) == "১২ জন" }
        assertEquals("মাত্র ২০ টাকা", activity.text(R.id.mainTicketPrice))
        // u1 already has tickets today here, and the button text differs from the one in
        // buyingTicketsTakesTheBalanceAndAddsThePlayer, where u1 has none.
        assertEquals("আপনার টিকেট দেখুন", activity.text(R.id.mainBuyTicketBtnTxt))
        val notice = activity.findViewById<View>(R.id.mainNoticeTxtContainer)
        assertEquals(View.VISIBLE, notice.visibility)
        // The notice image loads asynchronously, so the test waits until a drawable is set.
        waitFor { activity.findViewById<ImageView>(R.id.mainNoticeImgView).drawable != null }
        assertTrue(activity.findViewById<LinearLayout>(R.id.mainBannerAdContainer).getChildAt(0) is AdView)

        // Clicking the notice opens its url with ACTION_VIEW.
        notice.performClick()
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://example.com/n", link.dataString)
        // With tickets already held, the buy button opens GameActivity, as the game button does.
        for ((button, screen) in listOf(
            R.id.mainBuyTicketBtn to GameActivity::class.java, R.id.mainWalletBtn to WalletActivity::class.java,
            R.id.mainGameBtn to GameActivity::class.java
        )) {
            activity.findViewById<View>(button).performClick()
            assertEquals(screen.name, activity.waitForNextScreen())
        }
    }

    private fun buy(activity: MainActivity, count: String) {
        activity.findViewById<View>(R.id.mainBuyTicketBtn).performClick()
        val dialog = waitForAlert("Buy Tickets")
        dialog.findViewById<EditText>(R.id.liInputTotalTicketInput)!!.setText(count)
        // The positive button submits the typed count.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun buyingTicketsTakesTheBalanceAndAddsThePlayer() {
        val activity = home()
        assertEquals("টিকেট কিনুন", activity.text(R.id.mainBuyTicketBtnTxt))
        buy(activity, "3")
        waitForAlert("You have bought the tickets successfully. You can check your tickets by going to the Game screen")
        // 3 tickets at 20 cost 60, so the balance of 100 drops to 40.
        assertEquals(40, server.users.single()["balance"].asInt)
        val player = server.players.single()
        assertEquals("u1", player["playerId"].asString)
        assertEquals("Rahim", player["playerName"].asString)
        assertEquals(today, player["date"].asLong)
        val tickets = player["tickets"].asString.split(",")
        assertEquals(3, tickets.size)
        // Each ticket is eight digits and never starts with zero.
        assertTrue(tickets.all { it.matches(Regex("[1-9][0-9]{7}")) })
        // The first purchase of the day creates today's count row with count 1.
        assertEquals(1, server.playerCounts.single()["count"].asInt)
        assertEquals("১ জন", activity.text(R.id.mainTicketParticipantCount))
    }

    @Test
    fun ticketsThatAreNotRecordedGiveTheBalanceBack() {
        val activity = home()
        // With add_player.php refused, the purchase cannot be recorded; waiting for the balance to
        // return to 100 shows that the charge is given back.
        server.refused += "add_player.php"
        buy(activity, "3")
        waitForToast("Failed To Buy Ticket")
        waitFor { server.users.single()["balance"].asInt == 100 }
        assertTrue(server.players.isEmpty())
    }

    @Test
    fun aTicketCountMustBePositiveAndAffordable() {
        val activity = home()
        // Empty and zero counts are both rejected with the same toast; reset clears the latest
        // toast so the second check cannot pass on the first toast.
        for (count in listOf("", "0")) {
            buy(activity, count)
            waitForToast("Enter Valid Ticket Number")
            ShadowToast.reset()
        }
        // 6 tickets cost 120, which is more than the balance of 100.
        buy(activity, "6")
        val recharge = waitForAlert(
            "You do not have enough balance in your account. Please add balance to your account and try again."
        )
        recharge.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // OK on the recharge alert opens AddMoneyActivity.
        assertEquals(AddMoneyActivity::class.java.name, activity.waitForNextScreen())
        // Nothing was charged or recorded.
        assertEquals(100, server.users.single()["balance"].asInt)
        assertTrue(server.players.isEmpty())
    }
}
