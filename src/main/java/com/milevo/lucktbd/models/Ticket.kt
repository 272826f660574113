/*
 * Describes a ticket with a price, three prize amounts and a Long date, and implements Parcelable
 * so that the CREATOR can rebuild it from exactly the sequence writeToParcel produces.
 */
package com.milevo.lucktbd.models

import android.os.Parcel
import android.os.Parcelable

data class Ticket(
    var id : Int = 0,
    var price : Int = 0,
    var firstPrize : Int = 0,
    var secondPrize : Int = 0,
    var thirdPrize : Int = 0,
    var date : Long = 0L
) : Parcelable {
    /**
     * Writes five ints and then one long. Adding or reordering a field here needs the same change
     * in createFromParcel, or values shift into the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(price)
        parcel.writeInt(firstPrize)
        parcel.writeInt(secondPrize)
        parcel.writeInt(thirdPrize)
        parcel.writeLong(date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Ticket> {
        override fun createFromParcel(parcel: Parcel): Ticket {
            return Ticket(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<Ticket?> {
            return arrayOfNulls(size)
        }
    }
}
