/*
 * Kotlin extension helpers for Android screens cover toolbar setup, toasts, click listeners,
 * opening activities or URLs, themed drawables, date formatting, a blocking progress dialog, digit
 * conversion, random ticket numbers and a Facebook banner ad. setupToolbar relies on
 * getResDrawable for its back arrow.
 */
package com.milevo.lucktbd.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.kaopiz.kprogresshud.KProgressHUD
import com.milevo.lucktbd.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom

fun AppCompatActivity.setupToolbar(title: String) {
    // Each action bar call is null-safe, so an activity without a support action bar is left
    // unchanged.
    supportActionBar?.title = title
    supportActionBar?.elevation = 0f
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeAsUpIndicator(
        getResDrawable(R.drawable.ic_arrow_back))
}

fun Activity.showMsg(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun View.onClick(toDo: () -> Unit) {
    setOnClickListener { toDo() }
}

fun Context.launch(activityClass: Class<*>) {
    startActivity(Intent(this, activityClass))
}

fun Context.getResDrawable(id: Int): Drawable? {
    return ResourcesCompat.getDrawable(
        resources, id, theme
    )
}

fun Long.formatDate(): String {
    // The "hh" pattern gives a 12-hour clock, and the default locale decides the AM/PM text.
    val formatter = SimpleDateFormat("hh:mm a, dd/MM/yy", Locale.getDefault())
    return formatter.format(Date(this))
}

fun Context.newDialog(): KProgressHUD {
    // The dialog cannot be cancelled by the user, so the caller must dismiss it.
    return KProgressHUD.create(this)
        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        .setLabel("Please Wait")
        .setCancellable(false)
        .setAnimationSpeed(2)
        .setDimAmount(0.5f)
}

fun getNumericToday(): Long {
    val formatter = SimpleDateFormat("ddMMyyyy", Locale.getDefault())
    val dateString =
        formatter.format(Date(System.currentTimeMillis()))
    // Because of toLong, a leading zero in the day is dropped, so days 1 to 9 give seven-digit
    // numbers.
    return dateString.toLong()
}

fun Activity.open(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)
    startActivity(intent)
}

//Convert english digits into bangla
fun String.toBangla(): String {
    // Only ASCII digits are replaced, so any other character is left unchanged.
    return this.replace("0", "০")
        .replace("1", "১")
        .replace("2", "২")
        .replace("3", "৩")
        .replace("4", "৪")
        .replace("5", "৫")
        .replace("6", "৬")
        .replace("7", "৭")
        .replace("8", "৮")
        .replace("9", "৯")
}


fun generateTicketNumber(): String {
    // The upper bound of nextInt is exclusive, so results run from 11111111 to 99999998 and always
    // have eight digits.
    return ThreadLocalRandom
        .current().nextInt(11111111, 99999999).toString()
}


//Facebook Ads

fun Activity.initBannerAd(layoutId: Int): AdView {
    val adView = AdView(
        this,
        getString(R.string.banner_ad_id),
        AdSize.BANNER_HEIGHT_50
    )
    (findViewById<LinearLayout>(layoutId)).addView(adView)
    // The banner is added to the layout before loadAd is called.
    adView.loadAd()
    return adView
}
