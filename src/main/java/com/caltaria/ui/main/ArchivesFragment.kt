/*
 * Lists a user's archives from a LiveData query and lets the user open or delete each one. On
 * activity creation, the view model is initialised with the activity's repository and the email
 * saved in the "reportmaker" preferences. The RecyclerView is then given an adapter over
 * archiveObjects, and the LiveData is observed. Each emission rebuilds that list from the rows'
 * JSON values and refreshes the adapter. Row actions come back through the ArchiveListener: delete
 * asks for confirmation first, and open hands the row's JSON to ArchiveDetailFragment through the
 * activity's view model.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.caltaria.MainActivity
import com.caltaria.R
import com.caltaria.controller.recyclerview.ArchiveAdapter

import org.json.JSONObject

class ArchivesFragment : Fragment() {

    private lateinit var viewModel: ArchivesViewModel

    lateinit var archiveAdapter: ArchiveAdapter
    /**
     * This same instance is passed to the adapter in showList, so the observer clears and refills
     * it in place rather than assigning a new list.
     */
    var archiveObjects: MutableList<ArchiveAdapter.ArchiveObject> = ArrayList()
    lateinit var archiveObject: ArchiveAdapter.ArchiveObject

    companion object {
        fun newInstance(): ArchivesFragment {
            return ArchivesFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.archives_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(ArchivesViewModel::class.java)

        // If no email has been saved, an empty string is passed.
        viewModel.init(
            (activity as MainActivity).userRepository,
            context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).getString("email", "")
        )

        // Must run before observing, because the observer calls notifyDataSetChanged on the
        // lateinit archiveAdapter that showList assigns.
        showList()

        // With the fragment as owner, updates arrive only while it is started, and the observer is
        // removed when it is destroyed.
        viewModel.archiveDatabase?.observe(this, Observer { listOfArchive ->
            if(listOfArchive != null) {
                archiveObjects.clear()
                for(i in 0 until listOfArchive.size) {
                    // Each Archive's value is parsed as a JSON string, and a malformed value
                    // throws JSONException. For example, three rows become three ArchiveObjects in
                    // the same order.
                    archiveObject = ArchiveAdapter.ArchiveObject(JSONObject(listOfArchive[i].value))
                    archiveObjects.add(archiveObject)
                }
                archiveAdapter.notifyDataSetChanged()
            }
        })

    }

    /**
     * Callbacks the adapter invokes for a row's delete and open actions, each receiving that row's
     * JSON.
     */
    private val obj = object: ArchiveAdapter.ArchiveListener {
        override fun deleteItemListener(detailData: JSONObject) {
            val dialogBuilder = AlertDialog.Builder(context!!)
            val dialogView = layoutInflater.inflate(R.layout.dialog_delete_template, null)
            dialogBuilder.setView(dialogView)
            val alertDialog = dialogBuilder.create()
            val deleteMessage = dialogView.findViewById<TextView>(R.id.textView_dialog_delete_template_1)
            val buttonConfirm = dialogView.findViewById<Button>(R.id.button_dialog_delete_template_3)
            deleteMessage.text = "Apakah anda yakin akan menghapus arsip ini?"
            buttonConfirm.setOnClickListener {
                // Deletes by the row's "fileName" and the current email. The displayed list is not
                // edited here; it changes only through the observer.
                viewModel.deleteArchiveItem(
                    detailData.getString("fileName"),
                    context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).getString("email", "")
                )
                // Closes the dialog once the delete has been requested.
                alertDialog.cancel()
            }
            alertDialog.show()
        }
        // The JSON is stored before the fragment switch because ArchiveDetailFragment reads it
        // when its activity is created.
        override fun goToDetailListener(detailData: JSONObject) {
            (activity as MainActivity).viewModel.archiveDetailHolder = detailData
            (activity as MainActivity).changeFragment(ArchiveDetailFragment(), "ArchiveDetailFragment")
        }
    }

    /**
     * Needs view to be non-null, so it can only run after onCreateView has returned the layout.
     */
    private fun showList() {
        archiveAdapter = ArchiveAdapter(
            context!!,
            archiveObjects,
            obj
        )
        val linearLayoutManager = LinearLayoutManager(context!!)
        view!!.findViewById<RecyclerView>(R.id.recyclerView_archives_fragment_1).layoutManager = linearLayoutManager
        view!!.findViewById<RecyclerView>(R.id.recyclerView_archives_fragment_1).itemAnimator = DefaultItemAnimator()
        // VERTICAL decoration draws dividers between the rows of this vertical list.
        view!!.findViewById<RecyclerView>(R.id.recyclerView_archives_fragment_1).addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
        view!!.findViewById<RecyclerView>(R.id.recyclerView_archives_fragment_1).adapter = archiveAdapter
    }

}
