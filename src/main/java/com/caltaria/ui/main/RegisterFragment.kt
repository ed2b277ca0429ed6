/*
 * Shows the sign-up form and turns the view model's status string into on-screen feedback. Tapping
 * the register button starts the loading indicator. It then passes the email, password and
 * confirmation fields, together with the activity's FirebaseAuth, to
 * RegisterViewModel.setRegister. Every outcome, including form-validation errors, returns as a
 * string through getRegisterStatus, and only the success text leads to HomeFragment.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.caltaria.MainActivity
import com.caltaria.R

class RegisterFragment : Fragment() {

    companion object {
        fun newInstance() = RegisterFragment()
    }

    private lateinit var viewModel: RegisterViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.register_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(RegisterViewModel::class.java)
        viewModel.init((activity as MainActivity).userRepository)

        viewModel.getRegisterStatus().observe(this, object : Observer<String?> {
            override fun onChanged(status: String?) {
                // Null and empty values are ignored; the empty string written by
                // setRegisterStatus("") after success therefore triggers no popup and no
                // stopLoading.
                if (!status.isNullOrEmpty()){
                    (activity as MainActivity).stopLoading()
                    // Must match the exact text RegisterViewModel sets on success. Any other
                    // string is an error message, so it is shown and the form stays open.
                    if (status == "Registrasi Berhasil"){
                        (activity as MainActivity).popUp(status)
                        // Cleared before navigating, so a later observer of this LiveData does not
                        // receive the success value again and navigate twice.
                        viewModel.setRegisterStatus("")
                        (activity as MainActivity).changeFragment2(HomeFragment(),"HomeFragment")
                    }else{
                        (activity as MainActivity).popUp(status)
                    }
                }
            }
        })

        view!!.findViewById<Button>(R.id.button_register_fragment_5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (activity as MainActivity).startLoading()
                // Argument order maps field 2 to email, field 3 to password and field 4 to
                // confirmPassword.
                viewModel.setRegister((activity as MainActivity).viewModel.getAuth(), context!!,view!!.findViewById<EditText>(R.id.editText_register_fragment_2).text.toString(),view!!.findViewById<EditText>(R.id.editText_register_fragment_3).text.toString(),view!!.findViewById<EditText>(R.id.editText_register_fragment_4).text.toString())
            }
        })
    }



}
