/*
 * An add-money record, Parcelable through Parcelize, in which every field has a default value.
 */
package com.milevo.lucktbd.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AddMoney(
    var id: Int = 0,
    var userId: String = "",
    var number: String = "",
    var amount: Int = 0,
    var trxId: String = "",
    var completed: Int = 0,
    var date: Long = 0L
) : Parcelable
