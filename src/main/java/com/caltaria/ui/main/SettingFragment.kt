/*
 * Shows a settings menu whose buttons switch the hosting MainActivity to other screens through
 * changeFragment. onActivityCreated binds the view model to the activity's user repository before
 * any listener is set, so the sign-out button can use it. Sign-out runs three steps in order: it
 * deletes the account data, signs out with the activity's auth object, then opens LoginFragment
 * through changeFragment2.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.caltaria.MainActivity
import com.caltaria.R
import kotlinx.android.synthetic.main.setting_fragment.*

class SettingFragment: Fragment() {
    private lateinit var viewModel: SettingViewModel

    // inflate view with xml layout
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.setting_fragment, container, false)
    }

    // change fragment of activity if view element clicked
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment, and init must run
        // before the sign-out click handler calls it.
        viewModel = ViewModelProviders.of(this).get(SettingViewModel::class.java)
        viewModel.init((activity as MainActivity).getUserRepository())

        // Each tag string passed with a new fragment is that fragment's class name.
        button_setting_fragment_2.setOnClickListener { (activity as MainActivity).changeFragment(SettingSupervisorFragment(), "SettingSupervisorFragment") }

        button_setting_fragment_3.setOnClickListener { (activity as MainActivity).changeFragment(SettingLogoFragment(), "SettingLogoFragment") }

        button_setting_fragment_4.setOnClickListener { (activity as MainActivity).changeFragment(SettingOfficerFragment(), "SettingOfficerFragment") }

        button_setting_fragment_5.setOnClickListener { (activity as MainActivity).changeFragment(AboutFragment(), "AboutFragment") }

        button_setting_fragment_6.setOnClickListener {
            // Account data is deleted before signing out, and only then is the login screen shown.
            viewModel.deleteDataAccount()
            viewModel.setSignOut((activity as MainActivity).getViewModel().getAuth())
            (activity as MainActivity).changeFragment2(LoginFragment(), "LoginFragment")
        }
    }

    companion object {
        fun newInstance(): SettingFragment {
            return SettingFragment()
        }
    }
}
