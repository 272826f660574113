/*
 * Drives the sign-in screen under Robolectric against the in-process backend and checks where each
 * outcome leads. signInThroughScreen starts AuthActivity, clicks the login button and consumes the
 * activities it launches. It then returns a result whose ID token comes from idToken, so the
 * Firebase sign-in and the registration call run against LotteryServer. Tests read server.users to
 * see whether registration reached the backend, and they make it fail through the refused set or
 * stop(). Tests that touch the backend call startBackend first, because that sets the API URL
 * property.
 */
package com.milevo.lucktbd

import android.app.Activity
import android.content.Intent
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.milevo.lucktbd.activities.AuthActivity
import com.milevo.lucktbd.activities.MainActivity
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AuthTest : LotteryTest() {
    @Test
    fun appStartsWithItsServicesAndTheSignInScreen() {
        // The application is created before the test body runs, so the ad SDK initialisation and
        // the OneSignal settings can be checked directly.
        val app = RuntimeEnvironment.getApplication() as App
        assertTrue(AudienceNetworkAds.isInitialized(app))
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, OneSignal.settings!!.inFocusDisplayOption)
        assertTrue(OneSignal.settings!!.unsubscribeWhenNotificationsAreDisabled)
        // The launch intent is resolved from the manifest, so this proves AuthActivity is the
        // entry screen.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AuthActivity::class.java.name, launcher.component!!.className)
    }

    /** Taps the sign-in button and plays Google's sign-in screen: uid null cancels it. */
    private fun signInThroughScreen(uid: String?): AuthActivity {
        val activity = start(AuthActivity::class.java)
        activity.findViewById<android.view.View>(R.id.authLoginBtn).performClick()
        // The test expects request code 123, and receiveResult is given this same intent so that
        // the result reaches the activity.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(123, request.requestCode)
        // Pops the next entry from the plain started-activities queue, so waitForNextScreen and
        // the null checks later see only screens opened after the result arrives.
        shadowOf(activity).nextStartedActivity
        val result = Intent().apply { if (uid != null) putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken(uid)) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        return activity
    }

    @Test
    fun firstSignInRegistersTheUserAndOpensHome() {
        startBackend()
        val activity = signInThroughScreen("new-user")
        assertEquals(MainActivity::class.java.name, activity.waitForNextScreen())
        // single() also proves that registration stored exactly one record.
        val user = server.users.single()
        assertEquals("new-user", user["userId"].asString)
        assertEquals("User new-user", user["name"].asString)
        assertEquals("new-user@example.com", user["email"].asString)
        assertEquals("new-user", FirebaseAuth.getInstance().currentUser!!.uid)
    }

    @Test
    fun returningOrSignedInUsersGoStraightHome() {
        startBackend()
        // signIn talks only to FirebaseAuth, so the account exists there before the screen is
        // used, while server.users stays empty.
        signIn("returning-user")
        FirebaseAuth.getInstance().signOut()
        assertEquals(MainActivity::class.java.name, signInThroughScreen("returning-user").waitForNextScreen())
        // Still empty: signing in again through the screen for this account does not register it
        // on the backend.
        assertTrue(server.users.isEmpty())
        // A user is still signed in from the previous step, so AuthActivity opens home on start
        // and finishes itself.
        val skipped = start(AuthActivity::class.java)
        assertEquals(MainActivity::class.java.name, skipped.waitForNextScreen())
        assertTrue(skipped.isFinishing)
    }

    @Test
    fun cancelledOrUnregisteredSignInFails() {
        startBackend()
        val cancelled = signInThroughScreen(null)
        waitForToast("Failed To Sign In")
        assertNull(shadowOf(cancelled).nextStartedActivity)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // With the server stopped, the Firebase sign-in succeeds but the backend call fails;
        // waiting for currentUser to become null shows that the app signs out again.
        server.stop()
        val offline = signInThroughScreen("offline-user")
        waitFor { FirebaseAuth.getInstance().currentUser == null }
        waitForToast("Failed To Sign In")
        assertNull(shadowOf(offline).nextStartedActivity)
    }

    @Test
    fun aFailedRegistrationIsRetriedAtTheNextSignIn() {
        startBackend()
        // Adding add_user.php to refused makes registration fail; clearing it afterwards lets the
        // retry through.
        server.refused += "add_user.php"
        signInThroughScreen("retrying-user")
        waitFor { FirebaseAuth.getInstance().currentUser == null }
        waitForToast("Failed To Sign In")
        server.refused.clear()
        assertEquals(MainActivity::class.java.name, signInThroughScreen("retrying-user").waitForNextScreen())
        // The single stored record shows that the refused attempt stored nothing and the retry
        // registered the user once.
        assertEquals("retrying-user", server.users.single()["userId"].asString)
    }

    @Test
    fun backTwiceLeavesTheApp() {
        val activity = start(AuthActivity::class.java)
        // The first press only shows a toast; the second, made straight after it, finishes the
        // activity.
        activity.onBackPressed()
        waitForToast("Press Back Again To Exit")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
