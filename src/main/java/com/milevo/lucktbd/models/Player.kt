/*
 * One player's entry for a date, with the tickets held as a single String.
 */
package com.milevo.lucktbd.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Player(
    var id: Int = 0,
    var playerId: String = "",
    var playerName: String = "",
    var tickets: String = "",
    var date: Long = 0L
) : Parcelable
