/*
 * Builds a new Retrofit instance on each call, using Gson for JSON and the base URL from the
 * lucktbd.api.url system property or a default.
 */
package com.milevo.lucktbd.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun retrofit(): Retrofit {
    return Retrofit.Builder()
        .baseUrl(System.getProperty("lucktbd.api.url", "https://api.lottery.example/api/ltb/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
