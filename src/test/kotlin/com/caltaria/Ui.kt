package com.caltaria

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import com.caltaria.controller.jetpack.User
import com.google.firebase.auth.FirebaseAuth
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity under Robolectric as a user would. */
object Ui {
    /**
     * Added to the nano time so two emails made in the same tick still differ.
     */
    private var count = 0

    /** The last started activity's controller, to pause and resume it as the system does. */
    lateinit var controller: ActivityController<MainActivity>

    /** An email no earlier test has used; the stand-in services live as long as the JVM. */
    fun newEmail() = "user${System.nanoTime()}_${count++}@contoh.id"

    fun start(): MainActivity {
        // A device creates manifest providers at launch; Robolectric only on first use (Picasso's).
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("com.caltaria.com.squareup.picasso")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get().also { idle() }
    }

    /** Lets the background writes that a screen started land. */
    fun settle() {
        // idle() does not wait for other threads; real time has to pass before their results are
        // posted.
        Thread.sleep(300)
        idle()
    }

    /**
     * Runs only the tasks already due; the looper's clock does not move.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds; Room and Anko work on other threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Ten seconds in all; the condition is checked after each idle, so results posted
        // meanwhile have already run.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // the clock moves too: Picasso's dispatcher waits for it to batch its results
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun top(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.frameLayout_main_activity_1)

    fun <T : View> MainActivity.find(id: Int): T = findViewById<T>(id)

    fun MainActivity.click(id: Int) {
        find<View>(id).performClick()
        idle()
    }

    fun MainActivity.type(id: Int, text: String) = find<EditText>(id).setText(text)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Throws when no dialog has been shown, because the return type is non-null.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun Dialog.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Refuses the permission screen that the app opened, as a user would. */
    fun deny(activity: MainActivity, permission: String) {
        // Takes the pending request; if the app started none, this is null and the next line
        // throws.
        val request = shadowOf(activity).nextStartedActivityForResult
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        assertEquals(listOf(permission), request.intent.getStringArrayExtra(names)!!.toList())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(names, arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
        idle()
    }

    fun prefs(activity: MainActivity) = activity.getSharedPreferences("reportmaker", Context.MODE_PRIVATE)

    /** The cached row, read from Room as the screens read it. */
    fun row(activity: MainActivity, name: String): User? {
        var user: User? = null
        var read = false
        // read tells a missing row, delivered as null, from no delivery yet; the observer runs on
        // the main looper, which waitFor drives.
        activity.userRepository.getUser(name).observeForever { user = it; read = true }
        waitFor("row $name") { read }
        return user
    }

    fun loading(activity: MainActivity) = activity.find<View>(R.id.progressBar_main_activity_2).visibility == View.VISIBLE

    /** Makes an account with the auth service and logs it in through the login screen. */
    fun logIn(email: String = newEmail(), password: String = "rahasia1", signedIn: MainActivity? = null): MainActivity {
        // This also sets currentUser, yet the login screen below is still driven to sign in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
        val activity = signedIn ?: start()
        if (signedIn == null) {
            activity.click(R.id.button_main_fragment_2)
        } else {
            // signs the other account out through the settings menu
            activity.find<TabLayout>(R.id.tabLayout_home_fragment_2).getTabAt(2)!!.select()
            activity.click(R.id.button_setting_fragment_6)
        }
        activity.type(R.id.autoCompleteTextView_login_fragment_2, email)
        activity.type(R.id.editText_login_fragment_3, password)
        activity.click(R.id.button_login_fragment_5)
        // The sign-in result and the fragment change arrive as posted callbacks, so this polls
        // instead of checking once.
        waitFor("home screen") { top(activity) is com.caltaria.ui.main.HomeFragment }
        return activity
    }
}
