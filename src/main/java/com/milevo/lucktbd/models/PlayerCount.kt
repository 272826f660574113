/*
 * Holds an id, a count and a Long date, and implements Parcelable by writing the three fields in a
 * fixed order and reading them back in that same order through the CREATOR companion.
 */
package com.milevo.lucktbd.models

import android.os.Parcel
import android.os.Parcelable

data class PlayerCount(
    var id : Int = 0,
    var count : Int = 0,
    var date : Long = 0L

) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(count)
        parcel.writeLong(date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlayerCount> {
        /**
         * Arguments are passed by position, so id, count and date must be read in exactly the
         * order writeToParcel wrote them.
         */
        override fun createFromParcel(parcel: Parcel): PlayerCount {
            return PlayerCount(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<PlayerCount?> {
            return arrayOfNulls(size)
        }
    }
}
