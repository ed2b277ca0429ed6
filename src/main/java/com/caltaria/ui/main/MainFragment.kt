/*
 * Opening screen with two buttons: one asks MainActivity to show LoginFragment and the other
 * RegisterFragment, each passed with its class name as the tag.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.caltaria.MainActivity
import com.caltaria.R

class MainFragment : Fragment() {

    private lateinit var viewModel: MainViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.main_fragment, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment; nothing reads from it here.
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // Button wiring waits until the activity is created, because the handlers cast activity to
        // MainActivity.
        view!!.findViewById<Button>(R.id.button_main_fragment_2).setOnClickListener {
            (activity as MainActivity).changeFragment(LoginFragment(), "LoginFragment")

        }
        view!!.findViewById<Button>(R.id.button_main_fragment_3).setOnClickListener {
            (activity as MainActivity).changeFragment(
                RegisterFragment(),
                "RegisterFragment"
            )
        }
    }

    companion object {
        fun newInstance() = MainFragment()
    }

}
