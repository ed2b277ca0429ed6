/*
 * Shows the login screen and connects its fields and buttons to LoginViewModel, and requires the
 * host activity to be MainActivity. Once the activity exists, the fragment initializes the view
 * model with the activity's userRepository and then observes three LiveData streams. The stored
 * email list is parsed into jsonArray and fed to the email field's dropdown. The login and reset
 * buttons each build a JSONObject and pass it to the view model, and the matching observer stops
 * the loading indicator and shows the reply. After a successful login, the typed email is added to
 * that same jsonArray before the activity switches to HomeFragment.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import com.caltaria.MainActivity
import com.caltaria.R
import com.caltaria.controller.jetpack.User

import org.json.JSONArray
import org.json.JSONObject

class LoginFragment : Fragment() {

    /**
     * True while the password is shown as plain text; the eye button flips it each time it is
     * tapped.
     */
    private var passwordStatus = false
    private lateinit var viewModel: LoginViewModel
    /**
     * Backing list for the dropdown adapter; it is cleared and refilled on every emailList
     * emission, so entries never pile up.
     */
    private var mutableList: MutableList<String> = mutableListOf()
    /**
     * Last parsed email list. It starts empty, so if nothing is stored yet, a successful login
     * saves a one-entry array.
     */
    private var jsonArray = JSONArray()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        // init must run before emailList is read, because emailList stays null until init assigns
        // it, and the ?. below would then skip observing.
        viewModel.init((activity as MainActivity).userRepository)

        viewModel.emailList?.observe(this, Observer<User> {
            if (it != null) {
                jsonArray = JSONArray(it.value)
                mutableList.clear()
                // For a length of 2, the range 0..1 copies both items; for an empty array, 0..-1
                // is an empty range and nothing is added.
                for (a in 0..(jsonArray.length() - 1)) {
                    val string = jsonArray.getString(a)
                    mutableList.add(string)
                }

                val adapter = ArrayAdapter(
                    context!!,
                    android.R.layout.simple_dropdown_item_1line, mutableList
                )
                view!!.findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView_login_fragment_2).setAdapter(adapter)
            }
        })

        // Each result object carries isSuccess, and on failure a responseData message that is
        // shown to the user.
        viewModel.loginListener.observe(this, Observer<JSONObject> {
            if (it != null) {
                (activity as MainActivity).stopLoading()
                if (it.getBoolean("isSuccess")) {
                    // Saves the email from the field at the time of the reply, so editing it while
                    // the request runs changes what gets stored.
                    viewModel.setEmailList(
                        jsonArray, view!!.findViewById<AutoCompleteTextView>(
                            R.id.autoCompleteTextView_login_fragment_2
                        ).text.toString()
                    )
                    (activity as MainActivity).changeFragment2(
                        HomeFragment(),
                        "HomeFragment"
                    )
                } else {
                    (activity as MainActivity).popUp(it.getString("responseData"))
                }
            }
        })

        view!!.findViewById<Button>(R.id.button_login_fragment_5).setOnClickListener {
            (activity as MainActivity).hideKeyboard()
            (activity as MainActivity).startLoading()
            val email = view!!.findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView_login_fragment_2).text.toString()
            val password = view!!.findViewById<EditText>(R.id.editText_login_fragment_3).text.toString()
            // Both fields must be non-empty; otherwise the loading indicator started above is
            // stopped and a fixed message is shown.
            if (email != "" && password != "") {
                val allData = JSONObject()
                allData.put("email", email)
                allData.put("password", password)
                // Nothing returns here; the outcome arrives later through loginListener.
                viewModel.login(allData, (activity as MainActivity).viewModel.getAuth(), context!!)
            } else {
                (activity as MainActivity).stopLoading()
                (activity as MainActivity).popUp("Mohon periksa data anda kembali")
            }
        }

        // Toggles between hidden and visible password text
        view!!.findViewById<ImageButton>(R.id.imageButton_login_fragment_4).setOnClickListener {
            // When the password is currently visible, this branch masks it again and switches the
            // icon to ic_dont_see.
            if (passwordStatus) {
                view!!.findViewById<EditText>(R.id.editText_login_fragment_3).transformationMethod =
                    PasswordTransformationMethod()
                view!!.findViewById<ImageButton>(R.id.imageButton_login_fragment_4).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.ic_dont_see
                    )
                )
                passwordStatus = false
            } else {
                // A null transformation method shows the characters as typed.
                view!!.findViewById<EditText>(R.id.editText_login_fragment_3).transformationMethod =
                    null
                view!!.findViewById<ImageButton>(R.id.imageButton_login_fragment_4).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.ic_can_see
                    )
                )
                passwordStatus = true
            }

        }

        // The reply's responseData is shown whatever the outcome, because this observer does not
        // check isSuccess.
        viewModel.resetPasswordStatus.observe(this, Observer<JSONObject> {
            if (it != null) {
                (activity as MainActivity).stopLoading()
                (activity as MainActivity).popUp(it.getString("responseData"))

            }
        })

        view!!.findViewById<Button>(R.id.button_login_fragment_6).setOnClickListener {
            (activity as MainActivity).startLoading()
            val email = view!!.findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView_login_fragment_2).text.toString()
            // Only an email is needed for a reset; if it is empty, loading stops and a fixed
            // message is shown.
            if (email != "") {
                val allData = JSONObject()
                allData.put("email", email)
                // The result comes back through resetPasswordStatus, observed above.
                viewModel.setResetPassword(allData, (activity as MainActivity).viewModel.getAuth())
            } else {
                (activity as MainActivity).stopLoading()
                (activity as MainActivity).popUp("Mohon mengisi email untuk password yang ingin di reset")
            }
        }

    }

    companion object {
        fun newInstance() = LoginFragment()
    }

}
