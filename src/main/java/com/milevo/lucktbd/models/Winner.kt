/*
 * Records a numeric id together with a winner's string id, name, amount, position and Long date,
 * and round-trips through a Parcel, with the CREATOR reading fields in the order writeToParcel
 * writes them.
 */
package com.milevo.lucktbd.models

import android.os.Parcel
import android.os.Parcelable

data class Winner(
    var id : Int = 0,
    var winnerId : String = "",
    var name : String = "",
    var amount : Int = 0,
    var position : Int = 0,
    var date : Long = 0L
) : Parcelable {
    /**
     * Writes an int, two strings, two ints and a long. createFromParcel must read the same types
     * in the same sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(winnerId)
        parcel.writeString(name)
        parcel.writeInt(amount)
        parcel.writeInt(position)
        parcel.writeLong(date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Winner> {
        override fun createFromParcel(parcel: Parcel): Winner {
            return Winner(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<Winner?> {
            return arrayOfNulls(size)
        }
    }
}
