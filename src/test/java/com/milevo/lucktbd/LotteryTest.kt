package com.milevo.lucktbd

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import lotterybackend.LotteryServer
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Runs the app under Robolectric against the backend stand-in from stubs/, started in-process. */
@RunWith(RobolectricTestRunner::class)
abstract class LotteryTest {
    lateinit var server: LotteryServer

    init {
        // The VM name by which Retrofit knows Android and delivers its callbacks on the main looper.
        System.setProperty("java.vm.name", "Dalvik")
    }

    fun startBackend(data: String = "{}") {
        server = LotteryServer(data, File("../stubs/backend"))
        System.setProperty("lucktbd.api.url", "http://127.0.0.1:${server.start(0)}/api/ltb/")
    }

    @After
    fun stopBackend() {
        if (::server.isInitialized) server.stop()
        FirebaseAuth.getInstance().signOut()
    }

    /** An ID token as Google's sign-in screen hands it back: a JWT naming the account. */
    fun idToken(uid: String, name: String = "User $uid", email: String = "$uid@example.com") =
        listOf("{}", JSONObject(mapOf("sub" to uid, "name" to name, "email" to email)).toString())
            .joinToString(".", postfix = ".") {
                Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            }

    fun signIn(uid: String) {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid), null))
    }

    /** Idles the main looper until the condition holds, so that replies from the backend arrive. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /** Waits for an alert with this message (or title) to show and returns it. */
    fun waitForAlert(text: String): AlertDialog {
        var alert: AlertDialog? = null
        waitFor {
            alert = ShadowDialog.getLatestDialog() as? AlertDialog
            alert?.isShowing == true && listOf(android.R.id.message, androidx.appcompat.R.id.alertTitle)
                .any { alert!!.findViewById<TextView>(it)?.text?.toString() == text }
        }
        return alert!!
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits for this activity to start another screen of the app and names it. */
    fun Activity.waitForNextScreen(): String {
        var started: String? = null
        waitFor {
            started = shadowOf(this).nextStartedActivity?.component?.className
            started != null
        }
        return started!!
    }
}
