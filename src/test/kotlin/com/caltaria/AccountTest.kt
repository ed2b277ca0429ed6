/*
 * Robolectric tests of the account screens, driven through view IDs. They cover registration,
 * login and its e-mail suggestions, showing the password, password reset, the home tabs with Back,
 * the settings menu and sign-out, and starting straight on the home screen from a stored login.
 * Results are checked against the app's exact toast texts, the loading spinner, the fragment on
 * top, stored preferences and repository rows, and FirebaseAuth's current user. Several refusal
 * tests run case after case on one screen to check each message in turn.
 */
package com.caltaria

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.text.method.PasswordTransformationMethod
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.caltaria.Ui.click
import com.caltaria.Ui.find
import com.caltaria.Ui.type
import com.caltaria.ui.main.AboutFragment
import com.caltaria.ui.main.HomeFragment
import com.caltaria.ui.main.LoginFragment
import com.caltaria.ui.main.MainFragment
import com.caltaria.ui.main.SettingLogoFragment
import com.caltaria.ui.main.SettingOfficerFragment
import com.caltaria.ui.main.SettingSupervisorFragment
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Opens the register screen with the main screen's third button, fills in e-mail, password and
     * confirmation, submits, and returns the activity for the caller's checks.
     */
    private fun register(email: String, password: String, confirmation: String): MainActivity {
        val activity = Ui.start()
        activity.click(R.id.button_main_fragment_3)
        activity.type(R.id.editText_register_fragment_2, email)
        activity.type(R.id.editText_register_fragment_3, password)
        activity.type(R.id.editText_register_fragment_4, confirmation)
        activity.click(R.id.button_register_fragment_5)
        Ui.idle()
        return activity
    }

    @Test
    fun registerOpensHomeAndKeepsTheProfile() {
        val email = Ui.newEmail()
        // The password and its confirmation match and are at least six characters long, so
        // registration can succeed.
        val activity = register(email, "rahasia1", "rahasia1")
        Ui.waitFor("home screen") { Ui.top(activity) is HomeFragment }
        assertEquals("Registrasi Berhasil", Ui.toast())
        assertFalse(Ui.loading(activity))
        // The stored uid must be the one FirebaseAuth now reports as signed in.
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, Ui.prefs(activity).getString("uid", null))
        // The userProfile row is JSON text. It must carry the e-mail and, as the next check shows,
        // no password key.
        assertEquals(email, JSONObject(Ui.row(activity, "userProfile")!!.value).getString("email"))
        assertFalse(JSONObject(Ui.row(activity, "userProfile")!!.value).has("password"))
    }

    @Test
    fun registerRefusesIncompleteMismatchedTakenAndWeakInput() {
        val taken = Ui.newEmail()
        // Registers this e-mail directly in FirebaseAuth, so the fourth case meets an address
        // already in use.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(taken, "rahasia1")
        // Each case gives e-mail, password, confirmation and the expected toast: an empty e-mail,
        // empty passwords, passwords that differ, a taken e-mail, and the three-character "abc",
        // which Firebase refuses for being under six characters.
        val cases = listOf(
            listOf("", "rahasia1", "rahasia1") to "Mohon lengkapi formulir",
            listOf(Ui.newEmail(), "", "") to "Mohon lengkapi formulir",
            listOf(Ui.newEmail(), "rahasia1", "rahasia2") to "Password tidak sama, mohon samakan",
            listOf(taken, "rahasia1", "rahasia1") to "The email address is already in use by another account.",
            listOf(Ui.newEmail(), "abc", "abc") to "The given password is invalid. [ Password should be at least 6 characters ]")
        for ((input, message) in cases) {
            val activity = register(input[0], input[1], input[2])
            assertEquals(message, Ui.toast())
            assertFalse(Ui.loading(activity))
            // No refused input may leave the activity on the home screen.
            assertTrue(Ui.top(activity) !is HomeFragment)
        }
    }

    @Test
    fun logInKeepsTheAccountAndOffersTheEmailOnce() {
        val email = Ui.newEmail()
        val activity = Ui.logIn(email)
        assertEquals(email, Ui.prefs(activity).getString("email", null))
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, Ui.prefs(activity).getString("uid", null))
        assertEquals(email, JSONObject(Ui.row(activity, "login")!!.value).getString("email"))
        assertFalse(JSONObject(Ui.row(activity, "login")!!.value).has("password"))
        // The e-mail list row has to exist before signing out, because the login drop-down below
        // is expected to offer its address.
        Ui.waitFor("email list") { Ui.row(activity, "emailList") != null }

        // After signing out, the login screen offers the email; logging in again does not add it twice.
        activity.find<TabLayout>(R.id.tabLayout_home_fragment_2).getTabAt(2)!!.select()
        Ui.idle()
        // The sixth settings button signs out and lands on the login screen, as the settings test
        // also checks.
        activity.click(R.id.button_setting_fragment_6)
        val field = activity.find<AutoCompleteTextView>(R.id.autoCompleteTextView_login_fragment_2)
        Ui.waitFor("drop-down") { field.adapter != null }
        assertEquals(email, field.adapter.getItem(0))
        activity.type(R.id.autoCompleteTextView_login_fragment_2, email)
        activity.type(R.id.editText_login_fragment_3, "rahasia1")
        activity.click(R.id.button_login_fragment_5)
        Ui.waitFor("home screen") { Ui.top(activity) is HomeFragment }
        // A fixed pause gives any second write of the list time to land before its content is
        // compared.
        Thread.sleep(200)
        // A one-element array gives the string ["<email>"], so an address added twice would add a
        // second element and fail the check.
        assertEquals(JSONArray().put(email).toString(), Ui.row(activity, "emailList")!!.value)
    }

    @Test
    fun logInRefusesAWrongPasswordAndEmptyFields() {
        val email = Ui.newEmail()
        // The account exists, so the refusal below comes from the wrong password and not from an
        // unknown address.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "rahasia1")
        val activity = Ui.start()
        activity.click(R.id.button_main_fragment_2)
        activity.type(R.id.autoCompleteTextView_login_fragment_2, email)
        activity.type(R.id.editText_login_fragment_3, "salah123")
        activity.click(R.id.button_login_fragment_5)
        Ui.waitFor("refusal") { Ui.toast() == "Login gagal" }
        // With the password cleared and the e-mail still typed, a different message is expected at
        // once, with no wait, and the login form must stay on top.
        activity.type(R.id.editText_login_fragment_3, "")
        activity.click(R.id.button_login_fragment_5)
        assertEquals("Mohon periksa data anda kembali", Ui.toast())
        assertFalse(Ui.loading(activity))
        assertTrue(Ui.top(activity) is LoginFragment)
    }

    @Test
    fun eyeButtonShowsAndHidesThePassword() {
        val activity = Ui.start()
        activity.click(R.id.button_main_fragment_2)
        val password = activity.find<EditText>(R.id.editText_login_fragment_3)
        val eye = activity.find<ImageButton>(R.id.imageButton_login_fragment_4)
        // The field starts masked. The first tap removes the transformation and shows ic_can_see,
        // and the second tap restores masking with ic_dont_see.
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        activity.click(R.id.imageButton_login_fragment_4)
        assertNull(password.transformationMethod)
        assertEquals(R.drawable.ic_can_see, shadowOf(eye.drawable).createdFromResId)
        activity.click(R.id.imageButton_login_fragment_4)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.ic_dont_see, shadowOf(eye.drawable).createdFromResId)
    }

    @Test
    fun resetPasswordAnswersForKnownUnknownAndEmptyEmails() {
        val email = Ui.newEmail()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "rahasia1")
        val activity = Ui.start()
        activity.click(R.id.button_main_fragment_2)
        // A registered e-mail, one never registered and an empty field, each with its own reset
        // message; the spinner must be hidden after each one.
        for ((input, message) in listOf(
                email to "Konfirmasi reset password telah berhasil dikirimkan ke email",
                Ui.newEmail() to "reset password gagal, mohon periksa data kembali",
                "" to "Mohon mengisi email untuk password yang ingin di reset")) {
            activity.type(R.id.autoCompleteTextView_login_fragment_2, input)
            activity.click(R.id.button_login_fragment_6)
            Ui.waitFor(message) { Ui.toast() == message }
            assertFalse(Ui.loading(activity))
        }
    }

    @Test
    fun homeTabsSwitchPagesAndBackReturnsToTheFirst() {
        val activity = Ui.logIn()
        val tabs = activity.find<TabLayout>(R.id.tabLayout_home_fragment_2)
        val pager = activity.find<ViewPager>(R.id.viewPager_home_fragment_3)
        // There are three tabs. Selecting tab 2 moves the pager to page 2, and paging to 1 selects
        // tab 1, so the two stay linked in both directions.
        assertEquals(3, tabs.tabCount)
        tabs.getTabAt(2)!!.select()
        Ui.idle()
        assertEquals(2, pager.currentItem)
        pager.currentItem = 1
        Ui.idle()
        assertEquals(1, tabs.selectedTabPosition)
        // Back on page 1 must take the back-to-home branch of MainActivity.onBackPressed: the
        // pager returns to page 0 and the activity keeps running.
        activity.onBackPressed()
        Ui.idle()
        assertEquals(0, pager.currentItem)
        assertFalse(activity.isFinishing)
        // On page 0, Back reaches the activity. The home screen was shown with no back-stack
        // entry, so the activity finishes.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsMenuOpensItsScreensAndSignsOut() {
        val activity = Ui.logIn()
        activity.find<TabLayout>(R.id.tabLayout_home_fragment_2).getTabAt(2)!!.select()
        Ui.idle()
        // Settings buttons 2 to 5 each open their own screen on top, and Back returns to the
        // settings page before the next button is tried.
        for ((button, screen) in listOf(
                R.id.button_setting_fragment_2 to SettingSupervisorFragment::class.java,
                R.id.button_setting_fragment_3 to SettingLogoFragment::class.java,
                R.id.button_setting_fragment_4 to SettingOfficerFragment::class.java,
                R.id.button_setting_fragment_5 to AboutFragment::class.java)) {
            activity.click(button)
            assertTrue(screen.isInstance(Ui.top(activity)))
            activity.onBackPressed()
            Ui.idle()
        }
        activity.click(R.id.button_setting_fragment_5)
        // The about screen's second child view must start with the app's description text.
        assertTrue(((Ui.top(activity)!!.view as ViewGroup).getChildAt(1) as TextView).text.startsWith("Aplikasi pembuat laporan"))
        activity.onBackPressed()
        Ui.idle()

        // Signing out must remove the login row that logging in stored.
        assertNotNull(Ui.row(activity, "login"))
        activity.click(R.id.button_setting_fragment_6)
        assertTrue(Ui.top(activity) is LoginFragment)
        assertNull(FirebaseAuth.getInstance().currentUser)
        Ui.waitFor("login row deleted") { Ui.row(activity, "login") == null }
        // With the row gone, a fresh activity's login check in MainActivity.onCreate sees null and
        // stays on MainFragment.
        assertTrue(Ui.top(Ui.start()) is MainFragment)
    }

    @Test
    fun storedLoginStartsOnTheHomeScreen() {
        val activity = Ui.logIn()
        Ui.waitFor("login row") { Ui.row(activity, "login") != null }
        // The row written by the first activity makes the next launch replace MainFragment with
        // HomeFragment, through the observer in MainActivity.onCreate.
        val next = Ui.start()
        Ui.waitFor("home screen") { Ui.top(next) is HomeFragment }
    }
}
