/*
 * Shows the user's saved templates as a two-column grid and routes each item action to another
 * screen or dialog. onActivityCreated binds TemplateViewModel to the activity's repository, asks
 * the server for the templates and builds the adapter over templateObjects before registering
 * observers, which refill that list from the cached template record and report get or delete
 * failures. The adapter calls back through obj, which hands the chosen template to the activity's
 * view model before switching fragments, or opens the delete or QR code dialog. Deleting goes
 * through lastDialog's confirm button, and its outcome returns on the delete listener.
 */
package com.caltaria.ui.main

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import com.caltaria.MainActivity
import com.caltaria.R
import com.caltaria.controller.jetpack.User
import com.caltaria.controller.recyclerview.TemplateAdapter
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.template_fragment.*

import org.json.JSONArray
import org.json.JSONObject

@Suppress("PrivatePropertyName")
class TemplateFragment : Fragment() {
    
    companion object {
        fun newInstance() = TemplateFragment()
    }
    
    /**
     * Set only in showList; the template observer calls notifyDataSetChanged on it, so showList
     * has to run before any emission is handled.
     */
    lateinit var templateAdapter : TemplateAdapter
    /**
     * Holds the most recently parsed template; each step of the refresh loop overwrites it.
     */
    lateinit var templateObject : TemplateAdapter.TemplateObject
    
    /**
     * The list handed to the adapter in showList; the observer only clears and refills it in place
     * and never reassigns it, so the adapter's reference stays current.
     */
    var templateObjects : MutableList<TemplateAdapter.TemplateObject> = arrayListOf()
    
    private lateinit var viewModel: TemplateViewModel
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself.
        val view = inflater.inflate(R.layout.template_fragment , container , false)
        return view
    }
    
    @SuppressLint("CommitTransaction")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
        viewModel = ViewModelProviders.of(this).get(TemplateViewModel::class.java)
        // Reuses the activity's repository; a repeat init keeps the template record already
        // fetched, so a recreated view gets the same LiveData and its existing observer.
        viewModel.init((activity as MainActivity).userRepository)
        
        val allData = JSONObject()
        // The uid comes from the same private preferences that lastDialog reads for the delete
        // request.
        allData.put("uid" , context!!.getSharedPreferences("reportmaker" , Context.MODE_PRIVATE).getString("uid" , ""))
        // Only a failure is shown from the get listener; successful data reaches the screen
        // through the template database observer.
        viewModel.getTemplateServer((activity as MainActivity).viewModel.db ,allData)
        
        // Must come before the observers are registered, since it creates templateAdapter, which
        // the template observer needs.
        showList()
        
        // The list is rebuilt from scratch on each emission, so a cached result and a later server
        // result never duplicate rows; an unsuccessful payload leaves the current list untouched.
        // The observers keep the fragment as owner, so they are added only once: this runs again
        // each time the view is recreated, and a new observer would get the last value again.
        viewModel.getTemplateDatabase()?.takeUnless { it.hasObservers() }?.observe(this, Observer<User> { user ->
            if (user != null) {
                // The stored value is a JSON string; a missing isSuccess or responseData key
                // throws JSONException here. For example, three entries in responseData become
                // three TemplateObject rows, shown as two grid rows.
                val response = JSONObject(user.value)
                if(response.getBoolean("isSuccess")) {
                    val jsonArray = response.getJSONArray("responseData")
                    templateObjects.clear()
                    for (i in 0 until jsonArray.length()) {
                        val detailData = jsonArray.getJSONObject(i)
                        this.templateObject = TemplateAdapter.TemplateObject(detailData)
                        templateObjects.add(this.templateObject)
                    }
                    
                    templateAdapter.notifyDataSetChanged()
                }
            }
            
        })
        
        val templateGetListener = viewModel.getTemplateGetListener()
        templateGetListener.takeUnless { it.hasObservers() }?.observe(this, Observer<JSONObject>{response ->
            if(response != null) {
                // On failure responseData holds the error text as a string.
                if(!response.getBoolean("isSuccess")) {
                    (activity as MainActivity).popUp(response.getString("responseData"))
                }
            }
        })
        
        // Every non-null delete result, success or failure, ends the loading started in lastDialog
        // and shows its message; the refreshed template list that also arrives here is skipped.
        viewModel.getTemplateDeleteListener().takeUnless { it.hasObservers() }?.observe(this, Observer<JSONObject> { response ->
            if (response != null && response.get("responseData") !is JSONArray) {
                (activity as MainActivity).stopLoading()
                (activity as MainActivity).popUp(response.getString("responseData"))
            }
        })
    
        // Both buttons only navigate; the list itself changes only through the template observer.
        imageButton_template_fragment_1_2.setOnClickListener {
            (activity as MainActivity).changeFragment3(TemplateAddFragment() , "TemplateAddFragment")
        }
        
        imageButton_template_fragment_1_6.setOnClickListener {
            (activity as MainActivity).changeFragment(QRCodeScanFragment() , "QRCodeScanFragment")
        }
    
    }
    
    fun showList() {
        templateAdapter = TemplateAdapter(context!! , this.templateObjects , obj)
        // Two columns: five templates fill three rows, the last holding one card.
        val layoutManager = GridLayoutManager(context , 2)
        recyclerView_template_fragment_1_4.layoutManager = layoutManager
        recyclerView_template_fragment_1_4.itemAnimator = DefaultItemAnimator()
        recyclerView_template_fragment_1_4.addItemDecoration(DividerItemDecoration(context , DividerItemDecoration.HORIZONTAL))
        recyclerView_template_fragment_1_4.adapter = templateAdapter
    }
    
    /**
     * A property initializer, so it exists from construction and is ready when showList passes it
     * to the adapter in onActivityCreated.
     */
    private val obj = object : TemplateAdapter.TemplateListener{
        // The chosen template reaches FormFragment through the activity's view model, so formData
        // is set before the fragment change.
        override fun goToDetailListener(detailData: JSONObject) {
            (activity as MainActivity).viewModel.formData = detailData
            (activity as MainActivity).changeFragment(FormFragment() , "FormFragment")
        }
        
        // Editing uses the same hand-off, through templateEditHolder.
        override fun editItemListener(detailData: JSONObject) {
            Log.d("REPORTMAKER" , "TemplateFragment/131 : ${detailData}")
            (activity as MainActivity).viewModel.templateEditHolder = detailData
            (activity as MainActivity).changeFragment3(TemplateEditFragment() , "TemplateEditFragment")
        }
        
        override fun deleteItemListener(detailData: JSONObject) {
            lastDialog(detailData)
        }
        
        @SuppressLint("InflateParams")
        override fun showQRCodeListener(detailData: JSONObject) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context!!)
            val dialogView = layoutInflater.inflate(R.layout.dialog_qr_code_generator, null)
            builder.setView(dialogView)
            val alertDialog = builder.create()
            val imageView =
                dialogView.findViewById<ImageView>(R.id.imageView_dialog_qr_code_generator_2)
            val frameLayout =
                dialogView.findViewById<FrameLayout>(R.id.frameLayout_dialog_qr_code_generator_3)
    
            // The overlay frame stays visible while Picasso loads the template's QRCode string and
            // is hidden on either outcome; fit() sizes the bitmap to the ImageView once it is laid
            // out, which happens after alertDialog.show below.
            frameLayout.visibility = View.VISIBLE
            Picasso.get().load(detailData.getString("QRCode")).fit()
                .into(imageView, object : Callback {
        
                    override fun onSuccess() {
                        frameLayout.visibility = View.GONE
                    }
        
                    // The overlay is hidden before the error text goes to the activity's popup.
                    override fun onError(e: Exception?) {
                        frameLayout.visibility = View.GONE
                        (activity as MainActivity).popUp("${e!!.message}")
                    }
        
                })
            alertDialog.show()
        }
    
    }
    
    @SuppressLint("InflateParams")
    internal fun lastDialog(detailData: JSONObject) {
        // Asks for confirmation; only the button wired below sends the request, and closing the
        // dialog any other way deletes nothing. The request carries the uid and the template's
        // fileName and goes to both Storage and Firestore through the view model. The dialog
        // closes at once, while the loading indicator keeps running until the delete listener
        // answers.
        val builder: AlertDialog.Builder = AlertDialog.Builder(context!!)
        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_template, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        
        dialogView.findViewById<Button>(R.id.button_dialog_delete_template_3)
            .setOnClickListener {
                (activity as MainActivity).startLoading()
                val allData = JSONObject()
                allData.put("uid",
                    context!!.getSharedPreferences("reportmaker" , Context.MODE_PRIVATE).getString("uid" , ""))
                allData.put("fileName" , detailData.getString("fileName"))
                viewModel.deleteTemplateServer((activity as MainActivity).viewModel.storage ,
                    (activity as MainActivity).viewModel.db , allData)
                alertDialog.cancel()
            }
        alertDialog.show()
    }
}
