/*
 * Lets the user view and edit the names and positions of one or two supervisors. Once the activity
 * exists, it binds SettingSupervisorViewModel and fills the four fields from the locally stored
 * "settingSupervisor" record. It also asks the server for the same data, using the uid kept in the
 * "reportmaker" preferences. The add and remove buttons show or hide the second supervisor block
 * and set the view model's settingSupervisorTotal, which the save button sends along with the four
 * field values. A failed save puts the form back to the last record the view model holds, or to a
 * blank two-supervisor form if none was loaded.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.SharedPreferences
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

import org.json.JSONObject

class SettingSupervisorFragment : Fragment() {

    private lateinit var viewModel: SettingSupervisorViewModel

    companion object {
        fun newInstance() = SettingSupervisorFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false, so the container adds the view itself; returning it here makes
        // view non-null for the view!! calls in onActivityCreated.
        return inflater.inflate(R.layout.setting_supervisor_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders keeps the same view model across configuration changes, so the total
        // and the held record survive rotation.
        viewModel = ViewModelProviders.of(this).get(SettingSupervisorViewModel::class.java)
        // This must run before any request below, since the view model's request methods
        // dereference the repository with !!.
        viewModel.init((activity as MainActivity).userRepository)
        viewModel.settingSupervisorDatabase?.observe(this, Observer { user ->
            if (user != null) {
                // The record's value is a JSON string; getString and getInt throw JSONException if
                // a key is missing, and that exception would escape this observer.
                val settingSupervisorHolder = JSONObject(user.value)
                // Kept so that a failed save can restore these values later.
                viewModel.setSettingSupervisorHolder(settingSupervisorHolder)
                view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_5)
                    .setText(settingSupervisorHolder.getString("settingSupervisorName1"))
                view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_7)
                    .setText(settingSupervisorHolder.getString("settingSupervisorPosition1"))
                view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_9_3)
                    .setText(settingSupervisorHolder.getString("settingSupervisorName2"))
                view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_9_5)
                    .setText(settingSupervisorHolder.getString("settingSupervisorPosition2"))
                viewModel.settingSupervisorTotal =
                    settingSupervisorHolder.getInt("settingSupervisorTotal")
                // Only a total of 1 changes visibility here; any other total leaves the second
                // block as the layout last had it, whereas the rollback below sets both cases.
                if (settingSupervisorHolder.getInt("settingSupervisorTotal") == 1) {
                    val dua = view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_supervisor_fragment_9)
                    dua.visibility = View.GONE
                }
            }
        })
        val allData = JSONObject()
        val prefs: SharedPreferences =
            context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE)
        allData.put("uid", prefs.getString("uid", ""))
        // The fetch result comes back on the get listener below, not on the stored record observed
        // above.
        viewModel.getSettingSupervisorServer((activity as MainActivity).viewModel.getDB(), allData)

        viewModel.getSettingSupervisorGetListener().observe(this, Observer { responseObj ->
            if (responseObj != null) {
                val isSuccess = responseObj.getBoolean("isSuccess")
                // Only failures are shown; a success shows nothing here.
                if (!isSuccess) {
                    (activity as MainActivity).popUp(responseObj.getString("responseData"))
                }
            }
        })
        view!!.findViewById<ImageButton>(R.id.imageButton_setting_supervisor_fragment_8)
            .setOnClickListener {
                // Save reads this total rather than the block's visibility, so both must change
                // together.
                viewModel.settingSupervisorTotal = 2
                val dua = view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_supervisor_fragment_9)
                dua.visibility = View.VISIBLE
            }
        view!!.findViewById<ImageButton>(R.id.imageButton_setting_supervisor_fragment_9_6)
            .setOnClickListener {
                viewModel.settingSupervisorTotal = 1
                val dua = view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_supervisor_fragment_9)
                dua.visibility = View.GONE
            }
        view!!.findViewById<Button>(R.id.button_setting_supervisor_fragment_10)
            .setOnClickListener {
                val manyData = HashMap<String, String>()
                // Any total other than 1 goes out as "2", for example the default of 2.
                if (viewModel.settingSupervisorTotal == 1)
                    manyData["supervisorTotal"] = "1"
                else
                    manyData["supervisorTotal"] = "2"
                manyData["supervisorName1"] =
                    view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_5).text.toString()
                manyData["supervisorPosition1"] =
                    view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_7).text.toString()
                manyData["supervisorName2"] =
                    view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_9_3).text.toString()
                manyData["supervisorPosition2"] =
                    view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_9_5).text.toString()
                (activity as MainActivity).startLoading()
                val allData = JSONObject()
                val prefs: SharedPreferences =
                    context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE)
                allData.put("uid", prefs.getString("uid", ""))
                // The request body is {"uid": ..., "data": {...}}; the keys here lack the
                // "setting" prefix used by the stored record read above.
                allData.put("data", manyData)
                viewModel.setSettingSupervisor((activity as MainActivity).viewModel.getDB(), allData)
            }
        viewModel.getSettingSupervisorSetListener().observe(this, Observer { responseObj ->
            if (responseObj != null) {
                (activity as MainActivity).stopLoading()
                val isSuccess = responseObj.getBoolean("isSuccess")
                // A failed save rolls the form back, so it shows what was last loaded instead of
                // the rejected input.
                if (!isSuccess) {
                    if (viewModel.getSettingSupervisorHolder() != null) {
                        val settingSupervisorHolder = viewModel.getSettingSupervisorHolder()!!
                        view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_5)
                            .setText(settingSupervisorHolder.getString("settingSupervisorName1"))
                        view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_7)
                            .setText(settingSupervisorHolder.getString("settingSupervisorPosition1"))
                        view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_9_3)
                            .setText(settingSupervisorHolder.getString("settingSupervisorName2"))
                        view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_9_5)
                            .setText(settingSupervisorHolder.getString("settingSupervisorPosition2"))
                        // The total is rolled back with the visibility, so the next save agrees with it.
                        viewModel.settingSupervisorTotal = settingSupervisorHolder.getInt("settingSupervisorTotal")
                        if (settingSupervisorHolder.getInt("settingSupervisorTotal") == 1) {
                            val dua =view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_supervisor_fragment_9)
                            dua.visibility = View.GONE
                        } else {
                            val dua = view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_supervisor_fragment_9)
                            dua.visibility = View.VISIBLE
                        }
                    } else {
                        view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_5).setText("")
                        view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_7).setText("")
                        view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_9_3).setText("")
                        view!!.findViewById<EditText>(R.id.editText_setting_supervisor_fragment_9_5).setText("")
                        viewModel.settingSupervisorTotal = 2
                        val dua =view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_setting_supervisor_fragment_9)
                        dua.visibility = View.VISIBLE
                    }
                }
                (activity as MainActivity).popUp(responseObj.getString("responseData"))
            }
        })
    }
}
