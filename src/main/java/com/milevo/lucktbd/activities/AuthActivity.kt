/*
 * Signs a user in with a Google account through Firebase, registers first-time users with the
 * lottery backend, and then clears the task and opens MainActivity. init skips all of this when
 * Firebase already has a current user; otherwise it builds the Google sign-in client and wires the
 * login button. The Google account picker returns through onActivityResult under request code 123.
 * Its id token becomes a Firebase credential, and Firebase's additionalUserInfo decides whether
 * the backend addUser call is needed. When that call does not succeed, the Firebase account is
 * deleted and signed out.
 */
package com.milevo.lucktbd.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.kaopiz.kprogresshud.KProgressHUD
import com.milevo.lucktbd.R
import com.milevo.lucktbd.api.LotteryApi
import com.milevo.lucktbd.api.retrofit
import com.milevo.lucktbd.models.User
import com.milevo.lucktbd.utils.launch
import com.milevo.lucktbd.utils.newDialog
import com.milevo.lucktbd.utils.onClick
import com.milevo.lucktbd.utils.showMsg
import kotlinx.android.synthetic.main.activity_auth.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthActivity : AppCompatActivity() {

    private lateinit var dialog: KProgressHUD
    private lateinit var auth: FirebaseAuth
    private lateinit var lotteryApi: LotteryApi
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * True only during the two seconds after a back press; onBackPressed sets it and clears it.
     */
    private var backPressOnceForExit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        init()
    }

    override fun onBackPressed() {
        if (backPressOnceForExit) finishAffinity() else {
            backPressOnceForExit = true
            showMsg("Press Back Again To Exit")
            // The reset is posted to the main looper, so it runs on the UI thread. Presses at 0 s
            // and 1.5 s exit the app, but presses at 0 s and 2.5 s just show the message twice.
            Handler(Looper.getMainLooper()).postDelayed({ backPressOnceForExit = false }, 2000)
        }
    }

    private fun init() {
        dialog = newDialog()
        auth = FirebaseAuth.getInstance()
        lotteryApi = retrofit().create(LotteryApi::class.java)
        if (auth.currentUser != null) {
            // Calling finishAffinity before launch removes this activity and any below it from the
            // task, so pressing back in MainActivity does not return to login.
            finishAffinity()
            launch(MainActivity::class.java)
        } else {
            createSignInRequest()
            initOnClick()
        }
    }

    private fun createSignInRequest() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.web_client_id)).requestEmail().build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    private fun initOnClick() {
        authLoginBtn.onClick {
            signIn()
        }
    }

    private fun signIn() {
        // 123 is the request code that onActivityResult matches, so the two values must stay
        // equal.
        startActivityForResult(googleSignInClient.signInIntent, 123)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 123) {
            GoogleSignIn.getSignedInAccountFromIntent(data).apply {
                try {
                    // getResult throws ApiException when Google sign-in fails or is cancelled, and
                    // that case becomes a message.
                    firebaseAuthWithGoogle(getResult(ApiException::class.java)!!.idToken!!)
                } catch (_: ApiException) {
                    showMsg("Failed To Sign In")
                }
            }
        }
    }

    private fun firebaseAuthWithGoogle(idToken: String) {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        // Passing this activity scopes the listener to it, so the listener is removed when the
        // activity stops.
        auth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                // Without additionalUserInfo, new and returning users can't be told apart, so the
                // sign-in is undone instead.
                if (task.result != null && task.result!!.additionalUserInfo != null) {
                    // isNewUser is true only on the first Firebase sign-in for this account, which
                    // is the one point where the backend record gets created.
                    if (task.result!!.additionalUserInfo!!.isNewUser) {
                        dialog.show()
                        val user = User()
                        user.userId = auth.currentUser!!.uid
                        user.name = auth.currentUser!!.displayName!!
                        user.email = auth.currentUser!!.email!!
                        lotteryApi.addUser(user)
                            .enqueue(object : Callback<User> {
                                override fun onResponse(call: Call<User>, response: Response<User>) {
                                    dialog.dismiss()
                                    if (response.isSuccessful) {
                                        finishAffinity()
                                        launch(MainActivity::class.java)
                                    } else {
                                        dialog.dismiss()
                                        // Deleting the account makes the next sign-in a new user's
                                        // again, so it retries the registration. Signing out stops
                                        // the currentUser check in init from skipping login for a
                                        // user the backend never stored.
                                        auth.currentUser!!.delete()
                                        auth.signOut()
                                        showMsg("Failed To Sign In")
                                    }
                                }

                                // Same rollback as an error response, because a network failure
                                // also leaves the backend without a record for this user.
                                override fun onFailure(call: Call<User>, t: Throwable) {
                                    dialog.dismiss()
                                    auth.currentUser!!.delete()
                                    auth.signOut()
                                    showMsg("Failed To Sign In")
                                }
                            })
                    } else {
                        // Returning users skip addUser and rely on the record created at their
                        // first sign-in.
                        finishAffinity()
                        launch(MainActivity::class.java)
                    }
                } else {
                    auth.signOut()
                    showMsg("Failed To Sign In")
                }
            } else showMsg("Failed To Sign In")
        }
    }
}
