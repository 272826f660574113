/*
 * Holds a numeric id, a string userId, a name, an email and an integer balance, and converts to
 * and from a Parcel in one field order shared by writeToParcel and the CREATOR.
 */
package com.milevo.lucktbd.models

import android.os.Parcel
import android.os.Parcelable

data class User(
    var id : Int = 0,
    var userId : String = "",
    var name: String = "",
    var email: String = "",
    var balance: Int = 0


) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(userId)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeInt(balance)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            // Each readString() is forced non-null with !! to fit the non-null String properties,
            // so a parcel carrying a null string at these positions throws NullPointerException.
            return User(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }

    }
}
