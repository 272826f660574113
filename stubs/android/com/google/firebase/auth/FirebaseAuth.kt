/*
 * Stand-in for Firebase Auth, a sign-in service that is not rebuilt. A Google credential's ID token
 * is read as a JWT whose payload gives the user: sub (uid), name and email. The signed-in user is
 * kept until signOut; a uid is a new user only the first time it signs in, or after its account
 * is deleted.
 */
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseUser(val uid: String, val displayName: String?, val email: String?) {
    /** Deletes the account, so that its next sign-in is a new user's, and signs it out. */
    fun delete(): Task<Void> = FirebaseAuth.getInstance().delete(this)
}

class AdditionalUserInfo(val isNewUser: Boolean)

class AuthResult(val additionalUserInfo: AdditionalUserInfo?)

class AuthCredential(val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken!!)
}

class FirebaseAuth private constructor() {
    private val knownUids = mutableSetOf<String>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = try {
            val payload = credential.idToken.split(".")[1]
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        } catch (e: Exception) {
            return Tasks.forException(IllegalArgumentException("Malformed ID token", e))
        }
        val user = FirebaseUser(claims.getString("sub"), claims.optString("name"), claims.optString("email"))
        currentUser = user
        return Tasks.forResult(AuthResult(AdditionalUserInfo(knownUids.add(user.uid))))
    }

    fun signOut() {
        currentUser = null
    }

    internal fun delete(user: FirebaseUser): Task<Void> {
        knownUids.remove(user.uid)
        if (currentUser?.uid == user.uid) signOut()
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
