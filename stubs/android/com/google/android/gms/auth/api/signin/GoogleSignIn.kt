/*
 * Stand-in for Google Sign-In, a sign-in service that is not rebuilt. The sign-in screen that
 * signInIntent opens is played by whoever runs the app here (a test): it answers the caller's
 * request with a result intent that carries the picked account's ID token under EXTRA_ID_TOKEN;
 * a result without one is a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor(val idTokenClientId: String?, val email: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var idTokenClientId = options.idTokenClientId
        private var email = options.email

        fun requestIdToken(serverClientId: String) = apply { idTokenClientId = serverClientId }

        fun requestEmail() = apply { email = true }

        fun build() = GoogleSignInOptions(idTokenClientId, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInAccount(val idToken: String?)

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra("serverClientId", options.idTokenClientId)
            .putExtra("requestEmail", options.email)
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_ID_TOKEN = "idToken"

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val idToken = data?.getStringExtra(EXTRA_ID_TOKEN)
            ?: return Tasks.forException(ApiException(Status.RESULT_CANCELED))
        return Tasks.forResult(GoogleSignInAccount(idToken))
    }
}
