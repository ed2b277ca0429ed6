/*
 * Lets the user edit a report template that the activity's view model holds as JSON, then sends
 * the edited version to be saved. On start, the template's flags go into TemplateEditViewModel,
 * its title into the title field and its "data" entries into templateEditObjects, the list the
 * RecyclerView adapter displays, so every change to that list needs a matching adapter notify
 * call. A settings dialog toggles the four flags. The save flow reads the rows from their views on
 * a background thread, builds a request with a QR code and calls updateTemplate. The observed
 * result then stops the loading indicator and shows either the saved file name or an error pop-up.
 */
package com.caltaria.ui.main

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import com.caltaria.MainActivity
import com.caltaria.R
import com.caltaria.controller.recyclerview.TemplateEditAdapter
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class TemplateEditFragment : Fragment() {

    /**
     * Holds the four 0/1 template flags and performs the update; it is set up in onActivityCreated
     * before any listener can use it.
     */
    private lateinit var viewModel : TemplateEditViewModel
    /**
     * Created in showList around templateEditObjects, so it exists before the loading loop below
     * calls notifyDataSetChanged.
     */
    lateinit var templateEditAdapter: TemplateEditAdapter
    /**
     * The adapter is built over this same list instance; rows are added or removed here and then
     * announced to the adapter.
     */
    var templateEditObjects : MutableList<TemplateEditAdapter.TemplateEditObject> = mutableListOf()
    /**
     * Only the most recently built row object; the list is what holds the rows.
     */
    lateinit var templateEditObject : TemplateEditAdapter.TemplateEditObject

    companion object {
        fun newInstance() = TemplateEditFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.template_edit_fragment, container, false)
    }

    @SuppressLint("InflateParams")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // init has to run before the flag setters below and before the update observer is
        // registered.
        viewModel = ViewModelProviders.of(this).get(TemplateEditViewModel::class.java)
        viewModel.init((activity as MainActivity).getUserRepository())
        // getTemplateEditHolder can return null, in which case the !! on the next line throws
        // rather than opening an empty editor.
        val data = (activity as MainActivity).getViewModel().getTemplateEditHolder()
        Log.d("REPORTMAKER", "TemplateEditFragment/60 : $data")
        // Flags are kept as ints, 1 for on and 0 for off, the same encoding the dialog switches
        // write and saveData sends.
        viewModel.setAutomaticDate(data!!.getInt("isAutomaticDate"))
        viewModel.setOfficerSignature(data.getInt("hasOfficerSignature"))
        viewModel.setSupervisorSignature(data.getInt("hasSupervisorSignature"))
        viewModel.setLogo(data.getInt("hasLogo"))
        view!!.findViewById<EditText>(R.id.editText_template_edit_fragment_4_2).setText(data.getString("title"))
        // showList attaches the adapter and tries the holder's "data" as an array; the loop below
        // then clears that and rebuilds the rows by parsing the text of "data" as a JSON array, so
        // the displayed rows come from this loop.
        showList()
        templateEditObjects.clear()
        for (i in 0 until JSONArray(data.getString("data")).length()) {
            templateEditObject = TemplateEditAdapter.TemplateEditObject(JSONArray(data.getString("data")).getJSONObject(i))
            templateEditObjects.add(templateEditObject)
        }
        templateEditAdapter.notifyDataSetChanged()

        view!!.findViewById<Button>(R.id.button_template_edit_fragment_2).setOnClickListener {
            (activity as MainActivity).hideKeyboard()
            templateEditObject = TemplateEditAdapter.TemplateEditObject(JSONObject())
            // Inserting at index size appends, so the notice uses the new last index: with 3 rows,
            // the new empty row is at position 3.
            templateEditObjects.add(templateEditObjects.size, templateEditObject)
            templateEditAdapter.notifyItemInserted(templateEditObjects.size - 1)
            // Scrolls so the appended row is visible.
            view!!.findViewById<RecyclerView>(R.id.recyclerView_template_edit_fragment_5).smoothScrollToPosition(templateEditAdapter.itemCount - 1)
        }
        // Opens the settings dialog, whose switches edit the view model flags directly.
        view!!.findViewById<ImageButton>(R.id.imageButton_edit_fragment_1_1_2).setOnClickListener {
            val builder = AlertDialog.Builder(context!!)
            val view = layoutInflater.inflate(R.layout.dialog_setting, null)
            builder.setView(view)
            val dialog = builder.create()
            val automaticDate = view.findViewById<Switch>(R.id.switch_dialog_setting_7)
            val officerSignature = view.findViewById<Switch>(R.id.switch_dialog_setting_8)
            val supervisorSignature = view.findViewById<Switch>(R.id.switch_dialog_setting_9)
            val logo = view.findViewById<Switch>(R.id.switch_dialog_setting_10)
            // A switch is only forced off when its flag is 0; a flag of 1 leaves whatever checked
            // state the layout gives the switch.
            if(viewModel.getAutomaticDate() == 0) {
                automaticDate.isChecked = false
            }
            if(viewModel.getOfficerSignature() == 0) {
                officerSignature.isChecked = false
            }
            if(viewModel.getSupervisorSignature() == 0) {
                supervisorSignature.isChecked = false
            }
            if(viewModel.getLogo() == 0) {
                logo.isChecked = false
            }
            // The listeners are attached after the initial states are set, so those assignments do
            // not write back; from then on each toggle stores 1 or 0 immediately, with no cancel
            // step.
            automaticDate.setOnCheckedChangeListener{ buttonView, isChecked ->
                viewModel.setAutomaticDate(if(isChecked) 1 else 0)
            }
            officerSignature.setOnCheckedChangeListener{ buttonView, isChecked ->
                viewModel.setOfficerSignature(if(isChecked) 1 else 0)
            }
            supervisorSignature.setOnCheckedChangeListener{ buttonView, isChecked ->
                viewModel.setSupervisorSignature(if(isChecked) 1 else 0)
            }
            logo.setOnCheckedChangeListener{ buttonView, isChecked ->
                viewModel.setLogo(if(isChecked) 1 else 0)
            }
            dialog.show()
        }
        view!!.findViewById<Button>(R.id.button_template_edit_fragment_3).setOnClickListener {
            // Saving needs a non-empty title; otherwise only a pop-up prompt is shown.
            if (view!!.findViewById<EditText>(R.id.editText_template_edit_fragment_4_2).text.toString() != "") {
                val builder = AlertDialog.Builder(context!!)
                val view = layoutInflater.inflate(R.layout.dialog_save_template, null)
                builder.setView(view)
                val dialog = builder.create()
                val fileName = view.findViewById<EditText>(R.id.editText_dialog_save_template_2)
                val btnApply = view.findViewById<Button>(R.id.button_dialog_save_template_3)
                val data = (activity as MainActivity).getViewModel().getTemplateEditHolder()
                // The name field starts with the template's current file name; saveData sends that
                // current name separately as oldFileName next to the one entered here.
                fileName.setText(data!!.getString("fileName"))
                btnApply.setOnClickListener {
                    // An empty file name is rejected with a pop-up and the dialog stays open.
                    if (fileName.text.toString() != "") {
                        saveData(fileName.text.toString())
                        (activity as MainActivity).hideKeyboard()
                        // The dialog closes as soon as the background save starts; the outcome
                        // arrives through the observer below.
                        dialog.cancel()
                    } else {
                        (activity as MainActivity).popUp("Mohon untuk mengisi nama file")
                    }
                }
                dialog.show()
            } else {
                (activity as MainActivity).popUp("Mohon mengisi judul")
            }
        }
        // This receives the result of updateTemplate. When isSuccess is true, responseData is an
        // object carrying "filename"; otherwise responseData is a message string shown as is. The
        // refreshed template list that a rename also sends here is skipped.
        viewModel.getTemplateUpdateListener().observe(this, Observer<JSONObject> {
            it?.takeIf { it.get("responseData") !is JSONArray }?.let {
                (activity as MainActivity).stopLoading()
                if(it.getBoolean("isSuccess")) {
                    lastDialog(it.getJSONObject("responseData").getString("filename"))
                } else {
                    (activity as MainActivity).popUp(it.getString("responseData"))
                }
            }
        })
    }

    @SuppressLint("InflateParams")
    fun lastDialog(fileName : String) {
        val builder = AlertDialog.Builder(context!!)
        val view = layoutInflater.inflate(R.layout.dialog_close_template, null)
        builder.setView(view)
        val dialog = builder.create()
        val fileNameText = view.findViewById<TextView>(R.id.textView_dialog_close_template_2)
        val btnOK = view.findViewById<Button>(R.id.button_dialog_close_template_3)
        fileNameText.setText(fileName)
        btnOK.setOnClickListener {
            dialog.cancel()
            fragmentManager!!.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            (activity as MainActivity).changeFragment2(HomeFragment(), "HomeFragment")
        }
        dialog.show()
    }

    /**
     * Sets up the RecyclerView and creates the adapter over the shared list, with obj as its
     * delete listener; obj is a property initialised when the fragment is constructed, so it is
     * already set even though it is declared further down. A null holder, or a "data" value that
     * is missing or not an array, throws inside the try and leaves the list empty.
     */
    private fun showList() {
        templateEditAdapter = TemplateEditAdapter(context!!, templateEditObjects, obj)
        val layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.recyclerView_template_edit_fragment_5).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.recyclerView_template_edit_fragment_5).itemAnimator = DefaultItemAnimator()
        view!!.findViewById<RecyclerView>(R.id.recyclerView_template_edit_fragment_5).addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        view!!.findViewById<RecyclerView>(R.id.recyclerView_template_edit_fragment_5).adapter = templateEditAdapter
        templateEditObjects.clear()
        val templateEditHolder = (activity as MainActivity).getViewModel().getTemplateEditHolder()
        try {
            for (i in 0 until templateEditHolder!!.getJSONArray("data").length()) {
                templateEditObject = TemplateEditAdapter.TemplateEditObject(templateEditHolder.getJSONArray("data").getJSONObject(i))
                templateEditObjects.add(templateEditObject)
            }
            templateEditAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            // Missing or malformed template data is ignored here
        }
    }

    /**
     * Row callbacks from the adapter; delete removes the item at the reported position and
     * announces that removal, which keeps the shared list and the displayed rows at the same size.
     */
    private val obj: TemplateEditAdapter.TemplateEditListener = object : TemplateEditAdapter.TemplateEditListener {
        override fun delete(position: Int) {
            Log.d("REPORTMAKER", "TemplateEditFragment/69 : $position")
            templateEditObjects.removeAt(position)
            templateEditAdapter.notifyItemRemoved(position)
        }
    }

    /**
     * Starts the loading indicator, which only the update observer stops, and then builds the
     * request inside doAsync.
     */
    fun saveData(fileName : String) {
        (activity as MainActivity).startLoading()
        doAsync {
            // The row count comes from the adapter. Each row's label and tag are read from its
            // view holder, not from templateEditObjects, so the saved values are whatever is
            // currently typed and selected in the rows; the list sits in a scroll view that lays
            // out every row, so each has a holder.
            var templateItem = view!!.findViewById<RecyclerView>(R.id.recyclerView_template_edit_fragment_5).adapter!!.itemCount
            val itemList = JSONArray()
            var jsonObject = JSONObject()
            for (i in 0 until templateItem) {
                jsonObject = JSONObject()
                val viewHolder = view!!.findViewById<RecyclerView>(R.id.recyclerView_template_edit_fragment_5).findViewHolderForAdapterPosition(i)!!
                val label = viewHolder.itemView.findViewById<EditText>(R.id.editText_label_item_2)
                jsonObject.put("label", label.text.toString())
                val radioGroup = viewHolder.itemView.findViewById<RadioGroup>(R.id.radioGroup_label_item_5)
                val radioButton = radioGroup.findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
                jsonObject.put("tag", radioButton.text.toString())
                itemList.put(jsonObject)
            }
            // The same variable is reused for the request object once all rows have been
            // collected.
            jsonObject = JSONObject()
            val templateEditHolder = (activity as MainActivity).getViewModel().getTemplateEditHolder()
            // The name the template had when editing began, sent next to the possibly changed
            // fileName.
            jsonObject.put("oldFileName", templateEditHolder!!.getString("fileName"))
            jsonObject.put("fileName", fileName)
            // The uid comes from the "reportmaker" preferences and is an empty string when none is
            // stored.
            jsonObject.put("uid", context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).getString("uid",""))
            // Joins the uid and the file name with '#', for example uid "u1" and name "patrol"
            // give "u1#patrol"; this text is drawn as a QR image and turned into a URI by the
            // activity's view model.
            val text = "${context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).getString("uid","")}#$fileName"
            jsonObject.put("QRCode", (activity as MainActivity).getViewModel().getUri((activity as MainActivity).getViewModel().getQRCode(context!!, resources.displayMetrics, text), context!!, "QRCode"))
            jsonObject.put("title", view!!.findViewById<EditText>(R.id.editText_template_edit_fragment_4_2).text.toString())
            jsonObject.put("itemList", itemList)
            // These are the flag values as last changed in the settings dialog, or the loaded
            // values if the dialog was never touched.
            jsonObject.put("isAutomaticDate",viewModel.getAutomaticDate())
            jsonObject.put("hasOfficerSignature",viewModel.getOfficerSignature())
            jsonObject.put("hasSupervisorSignature",viewModel.getSupervisorSignature())
            jsonObject.put("hasLogo",viewModel.getLogo())
            // Runs the update with the activity's storage and database; its result arrives at the
            // observer registered in onActivityCreated.
            viewModel.updateTemplate((activity as MainActivity).getViewModel().getStorage(),(activity as MainActivity).getViewModel().getDB(), jsonObject)
        }
    }
}
