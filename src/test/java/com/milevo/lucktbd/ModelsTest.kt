/*
 * Checks that each model class reads the backend's JSON field names through Gson and survives a
 * Parcel write and read. Equality decides both checks, so it also checks that toBangla converts
 * every ASCII digit. The class extends LotteryTest to run under Robolectric for Parcel, but it
 * starts no backend.
 */
package com.milevo.lucktbd

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.milevo.lucktbd.models.AddMoney
import com.milevo.lucktbd.models.Notice
import com.milevo.lucktbd.models.Player
import com.milevo.lucktbd.models.PlayerCount
import com.milevo.lucktbd.models.Ticket
import com.milevo.lucktbd.models.User
import com.milevo.lucktbd.models.Winner
import com.milevo.lucktbd.models.Withdraw
import com.milevo.lucktbd.utils.toBangla
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest : LotteryTest() {
    /**
     * Writes with writeParcelable, rewinds to position 0 before reading, and recycles the parcel
     * afterwards; the model's own class loader is passed so readParcelable can find its class.
     */
    private fun <T : Parcelable> roundTrip(value: T): T {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(value, 0)
        parcel.setDataPosition(0)
        return parcel.readParcelable<T>(value.javaClass.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun modelsParseFromTheBackendsJsonAndSurviveAParcel() {
        val models = mapOf(
            """{"id":1,"userId":"u","name":"N","email":"e","balance":7}""" to User(1, "u", "N", "e", 7),
            """{"id":1,"price":2,"firstPrize":3,"secondPrize":4,"thirdPrize":5,"date":6}""" to Ticket(1, 2, 3, 4, 5, 6),
            """{"id":1,"winnerId":"w","name":"N","amount":2,"position":3,"date":4}""" to Winner(1, "w", "N", 2, 3, 4),
            """{"id":1,"userId":"u","phone":"p","amount":2,"completed":3,"date":4}""" to Withdraw(1, "u", "p", 2, 3, 4),
            """{"id":1,"count":2,"date":3}""" to PlayerCount(1, 2, 3),
            """{"id":1,"playerId":"p","playerName":"N","tickets":"t","date":2}""" to Player(1, "p", "N", "t", 2),
            """{"id":1,"imgUrl":"i","url":"u"}""" to Notice(1, "i", "u"),
            """{"id":1,"userId":"u","number":"n","amount":2,"trxId":"t","completed":3,"date":4}""" to
                AddMoney(1, "u", "n", 2, "t", 3, 4)
        )
        for ((json, model) in models) {
            // model.javaClass makes Gson parse each JSON string into the type of its paired model.
            assertEquals(model, Gson().fromJson(json, model.javaClass))
            assertEquals(model, roundTrip(model))
        }
        // Parsing "{}" must equal the no-argument Player, so missing fields take that
        // constructor's defaults.
        assertEquals(Player(), Gson().fromJson("{}", Player::class.java))
    }

    @Test
    fun toBanglaTurnsEveryDigit() {
        // Only the digits change; the space and the word stay as they are.
        assertEquals("০১২৩৪৫৬৭৮৯ টাকা", "0123456789 টাকা".toBangla())
    }
}
