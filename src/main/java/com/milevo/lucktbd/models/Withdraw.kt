/*
 * Holds a withdrawal record made of a user id, a phone, an amount, an Int completed value and a
 * Long date, serialized to a Parcel and rebuilt by the CREATOR in the same field order.
 */
package com.milevo.lucktbd.models

import android.os.Parcel
import android.os.Parcelable

data class Withdraw(
    var id : Int = 0,
    var userId : String = "",
    var phone : String = "",
    var amount : Int = 0,
    var completed : Int = 0,
    var date : Long = 0L
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(userId)
        parcel.writeString(phone)
        parcel.writeInt(amount)
        parcel.writeInt(completed)
        parcel.writeLong(date)
    }

    /**
     * Returns 0 because none of the fields is a file descriptor, so no special contents flag
     * applies.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Withdraw> {
        override fun createFromParcel(parcel: Parcel): Withdraw {
            return Withdraw(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<Withdraw?> {
            return arrayOfNulls(size)
        }
    }
}
