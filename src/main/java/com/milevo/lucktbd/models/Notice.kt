/*
 * A notice's id, image URL and link URL, Parcelable through Parcelize.
 */
package com.milevo.lucktbd.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Notice(
    var id: Int = 0,
    var imgUrl: String = "",
    var url: String = ""
) : Parcelable
