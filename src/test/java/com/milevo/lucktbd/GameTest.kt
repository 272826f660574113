/*
 * Checks the game screen and the draw-result screen against data seeded into the backend as JSON.
 * Every date is set to getNumericToday(), so the app treats the rows as today's. draw turns a list
 * of user ids into a winners list, signs in as "me" and opens DrawLotteryActivity. The tests then
 * compare the rendered texts, written in Bengali digits, with the seeded numbers. Each round of
 * the draw loop starts its own backend and stops it at the end, because draw overwrites server.
 */
package com.milevo.lucktbd

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.facebook.ads.AdView
import com.milevo.lucktbd.activities.DrawLotteryActivity
import com.milevo.lucktbd.activities.GameActivity
import com.milevo.lucktbd.activities.MainActivity
import com.milevo.lucktbd.activities.ParticipantsActivity
import com.milevo.lucktbd.activities.WinnerListActivity
import com.milevo.lucktbd.utils.getNumericToday
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.appcompat.app.AlertDialog

class GameTest : LotteryTest() {
    private val today = getNumericToday()

    @Test
    fun gameShowsTodaysPrizesAndTicketsAndOpensScreens() {
        startBackend(
            """{"lotteries": [{"price": 20, "firstPrize": 5000, "secondPrize": 200, "thirdPrize": 13, "date": $today}],
            "players": [{"playerId": "u1", "playerName": "Rahim", "tickets": "12345678,87654321,11112222", "date": $today}]}"""
        )
        signIn("u1")
        val activity = start(GameActivity::class.java)
        // Tickets are stored comma-separated without spaces and shown joined with ", ".
        waitFor { activity.text(R.id.gameLotteryNumbersTxt) == "12345678, 87654321, 11112222" }
        // Prizes appear in Bengali digits followed by the currency word, e.g. 5000 becomes ৫০০০.
        waitFor { activity.text(R.id.game1stPriceTxt) == "৫০০০ টাকা" }
        assertEquals("২০০ টাকা", activity.text(R.id.game2ndPriceTxt))
        assertEquals("১৩ টাকা", activity.text(R.id.game3rdPriceTxt))
        assertTrue(activity.findViewById<LinearLayout>(R.id.gameBannerAdContainer).getChildAt(0) is AdView)
        // Each click must start exactly its paired activity; waitForNextScreen consumes it, so the
        // next round sees only its own screen.
        for ((button, screen) in listOf(
            R.id.gameResultBtn to DrawLotteryActivity::class.java, R.id.gameParticipantBtn to ParticipantsActivity::class.java,
            R.id.gameWinnersListContainer to WinnerListActivity::class.java
        )) {
            activity.findViewById<View>(button).performClick()
            assertEquals(screen.name, activity.waitForNextScreen())
        }
    }

    private fun draw(winnerIds: List<String>): DrawLotteryActivity {
        // The winner at index i gets the name "ABC"[i], the amount (3 - i) * 100 and the position
        // i + 1. For example, ["me", "other1"] seeds me first with 300 and "B" second with 200. An
        // empty list seeds no winners.
        startBackend(
            """{"winners": [${
                winnerIds.mapIndexed { i, id ->
                    """{"winnerId": "$id", "name": "${"ABC"[i]}", "amount": ${(3 - i) * 100}, "position": ${i + 1}, "date": $today}"""
                }.joinToString()
            }]}"""
        )
        // The user is "me", so winner ids equal to "me" count as the user's places.
        signIn("me")
        return start(DrawLotteryActivity::class.java)
    }

    @Test
    fun drawResultTellsHowManyPlacesTheUserWon() {
        val statuses = listOf(
            "দুঃখিত আপনি কোনো লটারী জিতেন নি", "অভিনন্দন আপনি একটি লটারী জিতেছেন",
            "অভিনন্দন আপনি দুটো লটারী জিতেছেন", "অভিনন্দন আপনি সবগুলো লটারী জিতেছেন"
        )
        // mine runs over all 8 subsets of the three places, and bit i set means the user holds
        // place i + 1. For example, 5 (binary 101) gives won = [true, false, true], two wins, so
        // statuses[2] is expected.
        for (mine in 0..7) {
            val won = (0..2).map { mine shr it and 1 == 1 }
            // Places the user did not win go to "other0" to "other2", so no other id matches "me".
            val activity = draw(won.mapIndexed { i, w -> if (w) "me" else "other$i" })
            waitFor { activity.findViewById<View>(R.id.drawLotteryInfoHolder).visibility == View.VISIBLE }
            assertEquals(statuses[won.count { it }], activity.text(R.id.drawLotteryStatusView))
            assertEquals("বিজয়ী তালিকা", activity.text(R.id.drawLotteryHelperView))
            val rows = listOf(R.id.drawLotteryR1View, R.id.drawLotteryR2View, R.id.drawLotteryR3View)
            for (i in 0..2) {
                // Rows the user won show "আপনি" instead of the seeded letter.
                val who = if (won[i]) "আপনি" else "ABC"[i].toString()
                // Position and amount come from the same index in Bengali digits, e.g. row 0 reads
                // "১. A (৩০০ টাকা)".
                assertEquals("${"১২৩"[i]}. $who (${"৩২১"[i]}০০ টাকা)", activity.text(rows[i]))
                assertEquals(View.VISIBLE, activity.findViewById<TextView>(rows[i]).visibility)
            }
            // The first animation view is hidden once the result is shown.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.drawLotteryAnimView1).visibility)
            val animation = activity.findViewById<LottieAnimationView>(R.id.drawLotteryAnimView2)
            waitFor { animation.composition != null }
            // A composition names its layers: anim_winner's is "winner", anim_sad's "sad".
            assertEquals(if (won.any { it }) "winner" else "sad", animation.composition.toString().lines()[1].trim())
            // Accepts an animation that is still running or one that has already advanced while
            // the looper idled.
            assertTrue(animation.isAnimating || animation.progress > 0f)
            // Stops this round's server before the next draw starts a new one.
            server.stop()
        }
    }

    @Test
    fun drawResultNotDrawnYetOrFailedClosesOnOk() {
        // An empty winners list is the case the screen reports as not drawn yet.
        val notDrawn = draw(emptyList())
        waitForAlert("Not Drawn Yet").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { notDrawn.isFinishing }

        server.stop()
        // start still uses the API URL of the stopped server, so the request fails and a different
        // alert shows; the screen stays open until OK is pressed.
        val failed = start(DrawLotteryActivity::class.java)
        val alert = waitForAlert("Failed To Get Lottery Information")
        assertFalse(failed.isFinishing)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { failed.isFinishing }
    }

    @Test
    fun backFromANotificationOpensHome() {
        // Called only to start a backend and sign in; its activity is not used.
        draw(emptyList())
        // With the fromNotification extra, back opens MainActivity and finishes the screen.
        val opened = start(DrawLotteryActivity::class.java, Intent().putExtra("fromNotification", "y"))
        opened.onBackPressed()
        assertEquals(MainActivity::class.java.name, opened.waitForNextScreen())
        assertTrue(opened.isFinishing)
    }
}
