/*
 * Lets the user edit one or two officer names and positions, reading them from a cached record and
 * from the server and writing them back. onActivityCreated wires everything in order: it fetches
 * the fragment-scoped view model, calls init before any request, fills the fields from the cached
 * record, sends a server fetch, then attaches the click listeners and the save observer. The view
 * model's settingOfficerTotal decides whether the second row is shown and what total is sent, and
 * the plus, minus, record and failure paths each update that field and the row visibility
 * together.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.caltaria.MainActivity
import com.caltaria.R
import com.caltaria.controller.jetpack.User
import org.json.JSONObject

class SettingOfficerFragment : Fragment() {

    companion object {
        fun newInstance() = SettingOfficerFragment()
    }

    private lateinit var viewModel: SettingOfficerViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.setting_officer_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModelProviders.of(this) scopes the view model to this fragment, so its cached holder
        // and total survive configuration changes.
        viewModel = ViewModelProviders.of(this).get(SettingOfficerViewModel::class.java)

        // Must come before the blocks below: init supplies the repository that
        // getSettingOfficerServer and setSettingOfficer dereference, and creates
        // settingOfficerDatabase, which is null until then.
        viewModel.init((activity as MainActivity).getUserRepository())

        //get user snapshot
        if (viewModel.settingOfficerDatabase != null) {
            viewModel.settingOfficerDatabase?.observe(this, Observer<User> { user: User? ->
                if (user != null) {
                    // The record's value is a JSON string, and getString and getInt throw if a key
                    // is missing, so the record must hold the four settingOfficer name and
                    // position keys plus settingOfficerTotal. The parsed object is kept in the
                    // view model so the fields can be restored after a failed save.
                    val settingOfficerData = JSONObject(user.value)
                    viewModel.setSettingOfficerHolder(settingOfficerData)
                    view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_5)
                        .setText(settingOfficerData.getString("settingOfficerName1"))
                    view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_7)
                        .setText(settingOfficerData.getString("settingOfficerPosition1"))
                    view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_9_3)
                        .setText(settingOfficerData.getString("settingOfficerName2"))
                    view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_9_5)
                        .setText(settingOfficerData.getString("settingOfficerPosition2"))
                    viewModel.settingOfficerTotal = settingOfficerData.getInt("settingOfficerTotal")
                    // Only a total of 1 changes the row here; any other total leaves the second
                    // row's visibility as it already is.
                    if (settingOfficerData.getInt("settingOfficerTotal") == 1) {
                        view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_officer_fragment_9).visibility =
                            View.GONE
                    }
                }
            })
        }

        //get user server
        val settingOfficerData = JSONObject()
        // The uid comes from the "reportmaker" preferences and falls back to an empty string when
        // none is stored.
        settingOfficerData.put(
            "uid",
            context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).getString("uid", "")
        )
        viewModel.getSettingOfficerServer(
            (activity as MainActivity).getViewModel().getDB(),
            settingOfficerData
        )
        // Only failures are reported; a successful fetch shows nothing here.
        viewModel.getSettingOfficerGetListener().observe(this, Observer { message ->
            if (message != null && !message.getBoolean("isSuccess")) {
                (activity as MainActivity).popUp(message.getString("responseData"))
            }
        })

        //plus button
        view!!.findViewById<ImageButton>(R.id.imageButton_setting_officer_fragment_8)
            .setOnClickListener {
                // Plus and minus change the total and the second row together, so the total sent
                // on save matches what is visible.
                viewModel.settingOfficerTotal = 2
                view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_officer_fragment_9).visibility =
                    View.VISIBLE
            }
        //minus button
        view!!.findViewById<ImageButton>(R.id.imageButton_setting_officer_fragment_9_6)
            .setOnClickListener {
                viewModel.settingOfficerTotal = 1
                view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_officer_fragment_9).visibility =
                    View.GONE
            }

        //set data
        view!!.findViewById<Button>(R.id.button_setting_officer_fragment_10)
            .setOnClickListener {
                // Builds the save payload from all four fields, so the second row's text is sent
                // even while it is hidden. officerTotal is "1" only for a total of 1; any other
                // value, such as 2, sends "2". These keys differ from the settingOfficer keys read
                // back from the cached record.
                val settingOfficerData = HashMap<String, String>()
                if (viewModel.settingOfficerTotal == 1) {
                    settingOfficerData["officerTotal"] = "1"
                } else {
                    settingOfficerData["officerTotal"] = "2"
                }
                settingOfficerData["officerName1"] =
                    view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_5).text.toString()
                settingOfficerData["officerPosition1"] =
                    view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_7).text.toString()
                settingOfficerData["officerName2"] =
                    view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_9_3).text.toString()
                settingOfficerData["officerPosition2"] =
                    view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_9_5).text.toString()
                (activity as MainActivity).startLoading()
                // The loading indicator started just above is stopped only by the set listener
                // below, when a non-null reply arrives.
                val data = JSONObject()
                data.put(
                    "uid",
                    context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).getString("uid", "")
                )
                data.put("data", settingOfficerData)
                viewModel.setSettingOfficer((activity as MainActivity).getViewModel().getDB(), data)
            }
        // Every non-null reply stops loading and shows its responseData, whether it succeeded or
        // failed; only failures also reset the form.
        viewModel.getSettingOfficerSetListener()
            .observe(this, Observer { message: JSONObject? ->
                if (message != null) {
                    (activity as MainActivity).stopLoading()
                    // After a failed save, the fields and the total go back to the last cached
                    // record; with no record they are cleared and both rows are shown.
                    if (!message.getBoolean("isSuccess")) {
                        val data = viewModel.getSettingOfficerHolder()
                        if (data != null) {
                            view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_5)
                                .setText(data.getString("settingOfficerName1"))
                            view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_7)
                                .setText(data.getString("settingOfficerPosition1"))
                            view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_9_3)
                                .setText(data.getString("settingOfficerName2"))
                            view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_9_5)
                                .setText(data.getString("settingOfficerPosition2"))
                            // Restores the total together with the row visibility, so the next
                            // save sends what the restored form shows: a total of 1 hides the
                            // second row, and any other value shows it.
                            viewModel.settingOfficerTotal = data.getInt("settingOfficerTotal")
                            if (data.getInt("settingOfficerTotal") == 1) {
                                view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_officer_fragment_9).visibility =
                                    View.GONE
                            } else {
                                view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_officer_fragment_9).visibility =
                                    View.VISIBLE
                            }
                        } else {
                            view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_5)
                                .setText("")
                            view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_7)
                                .setText("")
                            view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_9_3)
                                .setText("")
                            view!!.findViewById<EditText>(R.id.editText_setting_officer_fragment_9_5)
                                .setText("")
                            // 2 matches the view model's initial settingOfficerTotal.
                            viewModel.settingOfficerTotal = 2
                            view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_officer_fragment_9).visibility =
                                View.VISIBLE
                        }
                    }
                    (activity as MainActivity).popUp(message.getString("responseData"))
                }
            })
    }
}
