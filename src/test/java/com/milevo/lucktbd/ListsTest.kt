/*
 * Checks the participant and winner screens, which fetch from the backend and fill a RecyclerView.
 * rows measures and lays out the list at a fixed 1000 by 3000 pixels so that child views exist,
 * then reads the given text views of each child. Only rows that fit in that height are returned.
 * The empty and failure cases start each screen once with an empty backend and once with the
 * server stopped, then wait for the matching toast.
 */
package com.milevo.lucktbd

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.AdView
import com.milevo.lucktbd.activities.ParticipantsActivity
import com.milevo.lucktbd.activities.WinnerListActivity
import com.milevo.lucktbd.utils.getNumericToday
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ListsTest : LotteryTest() {
    private val today = getNumericToday()

    /** Lays out the list and reads each row's text views. */
    private fun rows(list: RecyclerView, vararg ids: Int): List<List<String>> {
        // waitFor idles the main looper while it waits, so the fetch reply can arrive and the
        // adapter can be attached.
        waitFor { list.adapter != null }
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Exact measure specs give the list a fixed size, so it creates child views for the rows
        // that fit.
        list.measure(exactly(1000), exactly(3000))
        list.layout(0, 0, 1000, 3000)
        // Returns one list per laid-out row, holding the texts of ids in the order they were
        // passed.
        return (0 until list.childCount).map { row -> ids.map { list.getChildAt(row).findViewById<TextView>(it).text.toString() } }
    }

    @Test
    fun participantsListsTodaysPlayers() {
        // The third player is dated 1 rather than today, so only Rahim and Karim are expected, in
        // seeded order.
        startBackend(
            """{"players": [{"playerId": "a", "playerName": "Rahim", "tickets": "11111111", "date": $today},
            {"playerId": "b", "playerName": "Karim", "tickets": "22222222", "date": $today},
            {"playerId": "c", "playerName": "Yesterday", "tickets": "33333333", "date": 1}]}"""
        )
        val activity = start(ParticipantsActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.participantsRecyclerView)
        assertEquals(listOf(listOf("Rahim"), listOf("Karim")), rows(list, R.id.liParticipantName))
        // No dialog is left showing once the list has loaded.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertTrue(activity.findViewById<LinearLayout>(R.id.participantsBannerAdContainer).getChildAt(0) is AdView)
    }

    @Test
    fun participantsNoneOrFailed() {
        startBackend()
        start(ParticipantsActivity::class.java)
        waitForToast("No Participants Found")
        // After the server stops, the same screen reports a failure instead of an empty list.
        server.stop()
        start(ParticipantsActivity::class.java)
        waitForToast("Failed To Get Participants")
    }

    @Test
    fun winnerListShowsEveryWinnerWithPlaceAndAmount() {
        // Unlike players, winners from earlier dates are listed too; each position becomes a place
        // word, and each amount is shown in Bengali digits.
        startBackend(
            """{"winners": [{"winnerId": "a", "name": "Rahim", "amount": 5000, "position": 1, "date": 1},
            {"winnerId": "b", "name": "Karim", "amount": 2000, "position": 2, "date": 1},
            {"winnerId": "c", "name": "Salma", "amount": 1000, "position": 3, "date": $today}]}"""
        )
        val activity = start(WinnerListActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.winnerListRecyclerView)
        assertEquals(
            listOf(
                listOf("Rahim", "প্রথম অবস্থান", "৫০০০ টাকা"), listOf("Karim", "দ্বিতীয় অবস্থান", "২০০০ টাকা"),
                listOf("Salma", "তৃতীয় অবস্থান", "১০০০ টাকা")
            ),
            rows(list, R.id.liWinnerName, R.id.liWinnerPosition, R.id.liWinnerAmount)
        )
    }

    @Test
    fun winnerListNoneOrFailed() {
        startBackend()
        start(WinnerListActivity::class.java)
        waitForToast("No Winners Yet!!")
        server.stop()
        start(WinnerListActivity::class.java)
        waitForToast("Failed To Get Winners List")
    }
}
