/*
 * Builds a report template as an editable list of rows, lets the user set four on/off options held
 * in the view model, and saves the result. Adding a row appends a blank TemplateAddObject to
 * templateAddObjects, a list the adapter also holds, and the adapter's delete callback removes
 * rows from it. Saving needs a title and a file name. It then gathers the rows, options, user id
 * and a QR code into one JSON object passed to viewModel.addTemplate. An observer on the view
 * model's template-add live data shows a closing dialog on success, or a message on failure.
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
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import com.caltaria.MainActivity
import com.caltaria.R
import com.caltaria.controller.recyclerview.TemplateAddAdapter
import com.caltaria.controller.recyclerview.TemplateAddAdapter.TemplateAddListener
import com.caltaria.controller.recyclerview.TemplateAddAdapter.TemplateAddObject
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class TemplateAddFragment : Fragment() {

    private lateinit var viewModel: TemplateAddViewModel
    /**
     * Created in showList. Each change to templateAddObjects is followed by a notify call on this
     * adapter so both keep the same positions.
     */
    lateinit var templateAddAdapter: TemplateAddAdapter
    /**
     * The adapter receives this same list, so an index here is also the row's adapter position.
     */
    var templateAddObjects = mutableListOf<TemplateAddObject>()
    /**
     * Holds only the most recently added row; each press of the add button replaces it.
     */
    lateinit var templateAddObject: TemplateAddObject

    companion object {
        fun newInstance() = TemplateAddFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.template_add_fragment, container, false)
    }

    @SuppressLint("InflateParams")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same view model instance is returned while the fragment
        // lives; init still runs on every call of onActivityCreated.
        viewModel = ViewModelProviders.of(this).get(TemplateAddViewModel::class.java)
        viewModel.init((activity as MainActivity).getUserRepository())
        // The list needs the inflated view, which exists here because onCreateView has already
        // returned it.
        showList()
        view!!.findViewById<Button>(R.id.button_template_add_fragment_2).setOnClickListener {
            (activity as MainActivity).hideKeyboard()
            templateAddObject = TemplateAddObject()
            // Inserting at index size appends. With 3 rows, the new row goes to index 3 and only
            // that row is announced as inserted.
            templateAddObjects.add(templateAddObjects.size, templateAddObject)
            templateAddAdapter.notifyItemInserted(templateAddObjects.size - 1)
            // Scrolls to the last adapter position so the new blank row comes into view.
            view!!.findViewById<RecyclerView>(R.id.recyclerView_template_add_fragment_5).smoothScrollToPosition(templateAddAdapter.itemCount - 1)
        }
        view!!.findViewById<ImageButton>(R.id.imageButton_add_fragment_1_1_2).setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(context!!)
            val inflater = layoutInflater
            // A null parent is passed because the dialog supplies its own window; the lint warning
            // for this is suppressed on the method.
            val dialogView = inflater.inflate(R.layout.dialog_setting, null)
            dialogBuilder.setView(dialogView)
            val alertDialog = dialogBuilder.create()

            val automaticDateSwitch = dialogView.findViewById<Switch>(R.id.switch_dialog_setting_7)
            val officerSignatureSwitch = dialogView.findViewById<Switch>(R.id.switch_dialog_setting_8)
            val supervisorSignatureSwitch = dialogView.findViewById<Switch>(R.id.switch_dialog_setting_9)
            val logoSwitch = dialogView.findViewById<Switch>(R.id.switch_dialog_setting_10)
            // Each switch opens in the state stored in the view model, and stores 1 when on and
            // 0 when off.
            automaticDateSwitch.isChecked = viewModel.getAutomaticDate() == 1
            officerSignatureSwitch.isChecked = viewModel.getOfficerSignature() == 1
            supervisorSignatureSwitch.isChecked = viewModel.getSupervisorSignature() == 1
            logoSwitch.isChecked = viewModel.getLogo() == 1
            // Each flip is written to the view model at once, so the choice stays however the
            // dialog is closed; the dialog has no confirm button.
            automaticDateSwitch.setOnCheckedChangeListener{
                _: CompoundButton, isCheck: Boolean ->
                if(isCheck){
                    viewModel.setAutomaticDate(1)
                }else{
                    viewModel.setAutomaticDate(0)
                }
            }
            officerSignatureSwitch.setOnCheckedChangeListener{
                _: CompoundButton, isCheck: Boolean ->
                if(isCheck){
                    viewModel.setOfficerSignature(1)
                }else{
                    viewModel.setOfficerSignature(0)
                }
            }
            supervisorSignatureSwitch.setOnCheckedChangeListener{
                _: CompoundButton, isCheck: Boolean ->
                if(isCheck){
                    viewModel.setSupervisorSignature(1)
                }else{
                    viewModel.setSupervisorSignature(0)
                }
            }
            logoSwitch.setOnCheckedChangeListener{
                _: CompoundButton, isCheck: Boolean ->
                if(isCheck){
                    viewModel.setLogo(1)
                }else{
                    viewModel.setLogo(0)
                }
            }

            alertDialog.show()
        }
        view!!.findViewById<Button>(R.id.button_template_add_fragment_3).setOnClickListener {
            val title = view!!.findViewById<EditText>(R.id.editText_template_add_fragment_4_2)
            // A title with no characters stops here with a pop-up; a title of spaces still passes
            // because the text is not trimmed.
            if(title.text.toString() != ""){
                val dialogBuilder = AlertDialog.Builder(context!!)
                val inflater = layoutInflater
                val dialogView = inflater.inflate(R.layout.dialog_save_template, null)
                dialogBuilder.setView(dialogView)
                val alertDialog = dialogBuilder.create()

                val fileName = dialogView.findViewById<EditText>(R.id.editText_dialog_save_template_2)
                val okButton = dialogView.findViewById<Button>(R.id.button_dialog_save_template_3)

                // The file name starts as the title but can be edited before confirming.
                fileName.setText(title.text.toString())

                okButton.setOnClickListener{
                    if(fileName.text.toString() != ""){
                        // saveData only starts background work. The dialog closes straight away,
                        // and the outcome is handled later by the observer below.
                        saveData(fileName.text.toString())
                        (activity as MainActivity).hideKeyboard()
                        alertDialog.cancel()
                    }else{
                        (activity as MainActivity).popUp("Mohon untuk mengisi nama file")
                    }
                }

                alertDialog.show()
            }else{
                (activity as MainActivity).popUp("Mohon mengisi judul")
            }
        }

        // Tied to this fragment's lifecycle, so results are delivered only while it is active, and
        // a null value is ignored. On success responseData is an object carrying filename;
        // otherwise responseData is read as a message string.
        viewModel.getTemplateAddListener().observe(this, Observer {
            if(it != null){
                (activity as MainActivity).stopLoading()
                if(it.getBoolean("isSuccess")){
                    val fileName = (it.getJSONObject("responseData")).getString("filename")
                    lastDialog(fileName)
                }else{
                    (activity as MainActivity).popUp(it.getString("responseData"))
                }
            }
        })

    }

    @SuppressLint("InflateParams")
    fun lastDialog(fileName: String){
        val dialogBuilder = AlertDialog.Builder(context!!)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_close_template, null)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()

        val fileNameText = dialogView.findViewById<TextView>(R.id.textView_dialog_close_template_2)
        val okButton = dialogView.findViewById<Button>(R.id.button_dialog_close_template_3)

        fileNameText.text = fileName

        okButton.setOnClickListener{
            alertDialog.cancel()
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back stack
            // before the home screen is shown, so Back cannot return to this form.
            fragmentManager!!.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            (activity as MainActivity).changeFragment2(HomeFragment(), "HomeFragment")
        }

        alertDialog.show()
    }

    /**
     * Removes the row at the given position from the shared list and then tells the adapter. Later
     * rows shift down by one: deleting row 1 of rows 0..3 moves old rows 2 and 3 to positions 1
     * and 2.
     */
    private val obj = object : TemplateAddListener{
        override fun delete(position: Int) {
            Log.d("REPORTMAKER", "TemplateAddFragment/69 : $position")
            templateAddObjects.removeAt(position)
            templateAddAdapter.notifyItemRemoved(position)
        }
    }

    /**
     * Wires the list view to a new adapter over templateAddObjects, with a vertical layout, the
     * default animator and a divider between rows.
     */
    fun showList(){
        templateAddAdapter = TemplateAddAdapter(context!!, templateAddObjects, obj)
        val mLayoutManager = LinearLayoutManager(context)
        val rv = view!!.findViewById<RecyclerView>(R.id.recyclerView_template_add_fragment_5)
        rv.layoutManager = mLayoutManager
        rv.itemAnimator = DefaultItemAnimator()
        rv.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        rv.adapter = templateAddAdapter
    }

    /**
     * Starts the loading indicator, which is stopped in the observer in onActivityCreated. The
     * payload is then built inside doAsync.
     */
    internal fun saveData(fileName : String){
        (activity as MainActivity).startLoading()

        doAsync{
            val rv = view!!.findViewById<RecyclerView>(R.id.recyclerView_template_add_fragment_5)
            val size = rv.adapter!!.itemCount
            val arrJSON = JSONArray()

            // Rows are read in adapter order, so the data array matches the order shown on screen.
            for (i in 0 until size){
                val objJSON = JSONObject()
                // The list sits in a scroll view that lays out every row, so each row has a bound
                // view holder; each row's label and tag are read from its views, not from
                // templateAddObjects.
                val vh = view!!.findViewById<RecyclerView>(R.id.recyclerView_template_add_fragment_5).findViewHolderForAdapterPosition(i)!!
                val label = vh.itemView.findViewById<EditText>(R.id.editText_label_item_2)
                objJSON.put("label", label.text.toString())
                val radioGroup = vh.itemView.findViewById<RadioGroup>(R.id.radioGroup_label_item_5)
                val radioButton = radioGroup.findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
                // The tag stored is the visible text of whichever radio button is checked in that
                // row.
                objJSON.put("tag", radioButton.text.toString())
                arrJSON.put(objJSON)
            }

            val json = JSONObject()
            json.put("fileName",fileName)
            // The user id comes from the "reportmaker" preferences, with an empty default when no
            // uid is stored.
            json.put("uid", context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).getString("uid", ""))

            // QR payload is "<uid>#<fileName>"
            val qrData = "${(context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).getString("uid", ""))}#$fileName"
            // A QR image is made from qrData. getUri then turns it into the value stored under
            // QRCode, and viewModel.getNowDate is passed in as well.
            val qrCode = (activity as MainActivity).getViewModel().getQRCode(context!!, resources.displayMetrics, qrData)
            json.put("QRCode",(activity as MainActivity).getViewModel().getUri(qrCode, context!!, viewModel.getNowDate()))

            val title = view!!.findViewById<EditText>(R.id.editText_template_add_fragment_4_2)
            json.put("title",title.text.toString())
            json.put("data", arrJSON)
            // The four options are saved as the 0/1 values the settings dialog wrote, or whatever
            // the view model held before the dialog was opened.
            json.put("isAutomaticDate", viewModel.getAutomaticDate())
            json.put("hasOfficerSignature", viewModel.getOfficerSignature())
            json.put("hasSupervisorSignature", viewModel.getSupervisorSignature())
            json.put("hasLogo", viewModel.getLogo())

            // Storage and database handles come from the activity's view model and are passed
            // along with the finished payload.
            viewModel.addTemplate((activity as MainActivity).getViewModel().getStorage(),
                (activity as MainActivity).getViewModel().getDB(), json)
        }
    }
}
