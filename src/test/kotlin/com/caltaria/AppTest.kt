/*
 * Starts MainActivity under Robolectric and checks the start screen's navigation: MainFragment
 * first, its second button opening LoginFragment, then Back, then its third button opening
 * RegisterFragment.
 */
package com.caltaria

import android.os.Looper
import android.view.View
import android.widget.Button
import com.caltaria.ui.main.LoginFragment
import com.caltaria.ui.main.MainFragment
import com.caltaria.ui.main.RegisterFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startShowsMainFragmentWhoseButtonsOpenLoginAndRegister() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fragment commits run later on the main looper, so the looper is drained before each look
        // at the container.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frameLayout_main_activity_1) is MainFragment)
        activity.findViewById<Button>(R.id.button_main_fragment_2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frameLayout_main_activity_1) is LoginFragment)
        // Back must bring MainFragment's buttons back, because the next click looks up the
        // register button in the activity.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<Button>(R.id.button_main_fragment_3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frameLayout_main_activity_1) is RegisterFragment)
    }
}
